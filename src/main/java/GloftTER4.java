/*
 * Entry point that builds the game canvas once, makes it the current display and calls its
 * initialize() on each start, and calls its shutdown() when the MIDlet is paused or destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its frame loop.
 */
public class GloftTER4 extends MIDlet {
    static GloftTER4 instance;

    private SoundSettings game;

    public GloftTER4() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each pauseApp, so the canvas is created only on the first
        // start and reused afterwards.
        if (game == null) {
            game = new SoundSettings(this, null);
        }
        Display.getDisplay(this).setCurrent(game);
        game.initialize();
    }

    protected void pauseApp() {
        if (game != null) {
            game.shutdown();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.shutdown();
        }
    }
}
