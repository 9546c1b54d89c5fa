/**
 * Implemented by SoundSettings.
 */
interface GameListener {
    /**
     * Widest menu label, in pixels, drawn without scrolling: scrolling labels are clipped to the
     * band from x 11 to 11 px before the right edge (106 on a 128 px screen).
     */
    int menuBottom = ResourceLoader.getScreenWidth() - 22;
}
