/*
 * Each test builds level 0 afresh in loadLevel and then advances time only by calling
 * updateObjects and updateEffects by hand, so no game loop runs. The tests move objects by writing
 * fixed-point positions, run a few frames and read static fields of GameObject and SoundSettings
 * to see the result. Those statics persist between tests in the same JVM, which is why the setup
 * resets them before each level is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/**
 * Loads level 0 (/11, made by data/make_levels.py) the way the game does and checks the rules of
 * GameObject: records become objects, fighters chase and hurt the player, walls and doors stop
 * them, triggers run their commands, items are picked up, the keypad asks for the code-entry
 * round, shots spend rounds and hurt, and a dead player restarts the level.
 */
public class GameObjectTest {

    @Before
    public void loadLevel() throws Exception {
        // The map is loaded before the level records are read and handed to loadLevelData.
        ScriptAndMapRulesTest.loadMap();
        ResourceLoader.openResource("/11");
        // Entry 4 of /11 is read while the resource is open; the bytes stay usable after
        // closeResource.
        byte[] records = ResourceLoader.readResource(4);
        ResourceLoader.closeResource();

        // These resets clear what earlier tests left behind. levelData has two slots, and
        // triggersRunTheirCommandOnce reads slot 0.
        GameObject.initState();
        GameObject.inventory = new int[12];
        SoundSettings.currentGame = null;
        SoundSettings.cinematicStage = 0;
        SoundSettings.levelData = new int[2];
        SoundSettings.phase = 0;
        SoundSettings.statValues[0] = 0;
        ScriptAndMapRulesTest.call("loadLevelData", records);
        // setupGame runs after loadLevelData, so the objects it creates come from the records just
        // loaded.
        GameObject.setupGame();
    }

    /**
     * One frame is updateObjects followed by updateEffects, the same order each time.
     */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameObject.updateObjects();
            GameObject.updateEffects();
        }
    }

    /**
     * Positions are 8.8 fixed point, so place(player, 96, 80) stores 96 << 8 = 24576. syncPosition
     * follows each write of posX and posY.
     */
    private static void place(GameObject o, int x, int y) {
        o.posX = x << 8;
        o.posY = y << 8;
        o.syncPosition();
    }

    @Test
    public void recordsBecomeObjects() {
        GameObject player = SoundSettings.currentGame;
        assertNotNull(player);
        assertEquals(GameObject.TYPE_PLAYER, player.type);
        assertEquals(24 << 8, player.posX);
        assertEquals(96 << 8, player.posY);
        // The camera heads the object list and has spawnId -1, so it is not one of the records.
        assertSame(SoundSettings.camera, GameObject.firstObject);
        assertEquals(-1, SoundSettings.camera.spawnId);
        assertEquals(GameObject.TYPE_WALL, GameObject.findById(20).type);
        assertEquals(1, GameObject.findById(30).params[5]);
        assertNull(GameObject.findById(999));
        int[] waypoint = GameObject.lookupRecord(50);
        assertEquals(120 << 8, waypoint[1]);
        assertEquals(96 << 8, waypoint[2]);
        // No rounds: the rifle of the record gives way to the knife.
        assertEquals(GameObject.KNIFE, player.weapon[0]);
    }

    @Test
    public void fighterChasesAndHurtsThePlayer() {
        GameObject player = SoundSettings.currentGame;
        GameObject fighter = GameObject.findById(30);
        // With the player at 96, 80, three frames are enough for the fighter to switch to chase
        // and move down; thirty frames let it reach the player and hurt it.
        place(player, 96, 80);
        int startY = fighter.posY;
        frames(3);
        assertEquals(GameObject.STATE_CHASE, fighter.state);
        assertTrue(fighter.posY > startY);
        frames(30);
        assertTrue(player.health < player.maxHealth);
        assertTrue(SoundSettings.regenDelay > 0);
    }

    @Test
    public void peacefulFightersStay() {
        GameObject player = SoundSettings.currentGame;
        GameObject fighter = GameObject.findById(30);
        // In peace the fighter holds its exact position for ten frames even with the player only
        // 70 pixels down, and the player's health stays full.
        fighter.setState(GameObject.STATE_PEACE);
        place(player, 96, 70);
        int x = fighter.posX;
        int y = fighter.posY;
        frames(10);
        assertEquals(x, fighter.posX);
        assertEquals(y, fighter.posY);
        assertEquals(player.maxHealth, player.health);
    }

    @Test
    public void closedDoorStopsAndOpenDoorLetsThrough() {
        GameObject player = SoundSettings.currentGame;
        GameObject fighter = GameObject.findById(30);
        place(player, 196, 96);
        place(fighter, 140, 96);
        fighter.objectFlags |= 8;
        fighter.setState(GameObject.STATE_CHASE);
        // After 40 frames the fighter's bounds[2] must not pass 160 << 8. After setAnimation(10,
        // 0) on wall 20, another 40 frames take it past 168 << 8.
        frames(40);
        // The door fills x 160..168.
        assertTrue(fighter.bounds[2] <= 160 << 8);
        GameObject.findById(20).setAnimation(10, 0);
        frames(40);
        assertTrue(fighter.posX > 168 << 8);
    }

    @Test
    public void triggersRunTheirCommandOnce() {
        GameObject player = SoundSettings.currentGame;
        // At 228, 96 the trigger sets levelData[0] to 1. After the slot is cleared, leaving to 200
        // and coming back leaves it at 0, so the trigger fires only once.
        place(player, 228, 96);
        frames(1);
        assertEquals(1, SoundSettings.levelData[0]);
        SoundSettings.levelData[0] = 0;
        place(player, 200, 96);
        frames(1);
        place(player, 228, 96);
        frames(1);
        assertEquals(0, SoundSettings.levelData[0]);
    }

    @Test
    public void itemsArePickedUp() {
        GameObject player = SoundSettings.currentGame;
        // The item at 40, 40 adds 30 to inventory[5], equips weapon 5 with 30 rounds and starts
        // messageTimer. The one at 40, 160 raises health from 10 back to maxHealth.
        place(player, 40, 40);
        frames(1);
        assertEquals(30, GameObject.inventory[5]);
        assertEquals(5, player.weapon[0]);
        assertEquals(30, player.weapon[2]);
        assertTrue(GameObject.messageTimer > 0);
        player.health = 10;
        place(player, 40, 160);
        frames(1);
        assertEquals(player.maxHealth, player.health);
    }

    @Test
    public void keypadAsksForTheCodeAndOpensTheDoor() throws Exception {
        GameObject player = SoundSettings.currentGame;
        place(player, 148, 72);
        frames(1);
        GameObject keypad = GameObject.findById(44);
        assertSame(keypad, SoundSettings.gameFlow);
        assertEquals(25, SoundSettings.nextState);
        // What the round does on success (SoundSettings.runCodeEntry).
        SoundSettings.setObjectAnimation(keypad.params[6], 10, 0, 0);
        assertTrue(GameObject.findById(20).params[14] != 0);
    }

    @Test
    public void shotsSpendRoundsAndPutFightersDown() {
        GameObject player = SoundSettings.currentGame;
        GameObject fighter = GameObject.findById(30);
        fighter.setState(GameObject.STATE_PEACE);
        // addItem(30, 5) gives 30 rounds. Each of the three shots sets firePending and runs 2
        // frames, so 30 - 3 = 27 rounds remain.
        player.addItem(30, 5);
        place(player, 96, 80);
        place(fighter, 96, 120);
        // Facing down (4), the fighter 40 pixels below.
        for (int i = 0; i < 3; i++) {
            GameObject.firePending = true;
            frames(2);
        }
        assertEquals(27, player.weapon[2]);
        assertEquals(0, fighter.health);
        assertEquals(1, SoundSettings.statValues[0]);
    }

    @Test
    public void emptyWeaponIsDropped() {
        GameObject player = SoundSettings.currentGame;
        // A single round: the first shot spends it, and the empty weapon falls back to KNIFE.
        player.addItem(1, 5);
        assertEquals(5, player.weapon[0]);
        GameObject.firePending = true;
        frames(2);
        assertEquals(GameObject.KNIFE, player.weapon[0]);
    }

    @Test
    public void deadPlayerRestartsTheLevel() {
        GameObject player = SoundSettings.currentGame;
        player.health = 0;
        // Twenty-five frames after health reaches 0, the player is dead, phase is 1 and the level
        // is peaceful.
        frames(25);
        assertEquals(GameObject.STATE_DEAD, player.state);
        assertEquals(1, SoundSettings.phase);
        assertTrue(GameObject.isPeaceful());
    }

    @Test
    public void segmentFigureLivesWhileItsSegmentHoldsIt() {
        SoundSettings.segmentFigures = new GameObject[2];
        // The spawned figure fills slot 1 of the two-slot segmentFigures and is then found by id
        // 1. One frame after the slot is cleared, it is gone.
        GameObject figure = GameObject.spawn(new int[] {2, 1, 0, 0, 0, 3});
        assertSame(figure, SoundSettings.segmentFigures[1]);
        frames(1);
        assertSame(figure, GameObject.findById(1));
        SoundSettings.segmentFigures[1] = null;
        frames(1);
        assertNull(GameObject.findById(1));
    }
}
