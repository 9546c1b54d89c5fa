import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the level's scripts and map: the track table and its interpreter, the
 * condition commands, the map's collision tests and the direction and sweep helpers.
 */
public class ScriptAndMapRulesTest {

    /** A little-endian table builder: bytes and 16-bit words. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes b(int... v) {
            for (int i = 0; i < v.length; i++) {
                write(v[i]);
            }
            return this;
        }

        Bytes w(int... v) {
            for (int i = 0; i < v.length; i++) {
                // Little-endian: w(300) writes 44, 1.
                b(v[i] & 255, v[i] >> 8 & 255);
            }
            return this;
        }
    }

    /**
     * Finds a static method of SoundSettings by name and argument count only, so overloads with
     * the same count are ambiguous. Boxed ints are unboxed by invoke.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : SoundSettings.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void cmd(int c, int a1, int a2, int a3, int a4) {
        SoundSettings.executeScriptCommand(c, a1, a2, a3, a4);
    }

    @Before
    public void reset() throws Exception {
        // A fresh state per test; 69 bytes is the saved record size checked in StartupTest.
        GameObject.initState();
        SoundSettings.levelData = new int[4];
        SoundSettings.saveData = new byte[69];
        SoundSettings.elapsedTime = 0;
        SoundSettings.conditionFlag = false;
        SoundSettings.activeSegmentCount = 0;
        SoundSettings.cinematicStage = 0;
        SoundSettings.playedTrackKeys = new short[128];
    }

    /** Track ids 7 (two segments) and 9 (one); returns the offsets of the three segments. */
    static int[] loadTable(Bytes t, Bytes s0, Bytes s1, Bytes s2) throws Exception {
        // Header: track count 2, then for each track a word id and a byte segment count: (7, 2)
        // and (9, 1). Offsets are from the table start; at[3] is the end, so segmentOffsets has
        // segmentCount + 1 entries.
        t.b(2).w(7).b(2).w(9).b(1);
        int[] at = {t.size(), t.size() + s0.size(), t.size() + s0.size() + s1.size(), 0};
        t.write(s0.toByteArray());
        t.write(s1.toByteArray());
        t.write(s2.toByteArray());
        at[3] = t.size();
        call("parseTrackTable", t.toByteArray());
        return at;
    }

    @Test
    public void trackTableFindsEverySegmentPastEachOpcodesOperands() throws Exception {
        // Segment: type, flags, [id for types 2 and 3], block count; block: frame, op count, ops.
        Bytes s0 = new Bytes().b(0, 0).w(1).w(0).b(6).b(13, 1).w(2, 3).b(22, 4).b(55).w(1, 2, 3, 4, 5)
                .b(99).b(23).w(1, 2).b(57).w(1, 2, 3, 4);
        Bytes s1 = new Bytes().b(2, 1).w(30).w(2).w(0).b(1).b(21).w(5, 6).w(5).b(1).b(42, 3);
        Bytes s2 = new Bytes().b(3, 0).w(4).w(1).w(0).b(5).b(41).w(1, 2).b(60).w(1, 2, 3).b(61).w(1, 2, 3)
                .b(85).w(1).b(53).w(0);
        int[] at = loadTable(new Bytes(), s0, s1, s2);
        assertArrayEquals(new short[] {7, 9}, SoundSettings.trackIds);
        assertArrayEquals(new byte[] {2, 1}, SoundSettings.trackSegmentCounts);
        assertEquals(3, SoundSettings.segmentCount);
        assertArrayEquals(new short[] {(short) at[0], (short) at[1], (short) at[2], (short) at[3]},
                SoundSettings.segmentOffsets);
        assertArrayEquals(new byte[] {0, 2, 3}, SoundSettings.actorTypes);
        assertArrayEquals(new byte[] {0, 1, 0}, SoundSettings.actorFlags);
        // A segment's script starts after its header (and the object id of types 2 and 3).
        call("initSegment", 0, false);
        call("initSegment", 1, false);
        // The script starts after type and flags (1 byte each) and the block count (2 bytes): +4.
        // Types 2 and 3 add a 2-byte object id: +6.
        assertEquals(at[0] + 4, SoundSettings.pc[0]);
        assertEquals(at[1] + 6, SoundSettings.pc[1]);
    }

    @Test
    public void blocksRunOnTheirFrameGlideTheActorAndConsumeTheirOperands() throws Exception {
        // An actor without animation (a type 11 object) and a segment with no actor.
        GameObject actor = GameObject.spawn(new int[] {11, 30, 0, 10, 0});
        // Segment 0 (type 2, glides): frame 0 animation 4 and levelData[1] = 9 (command 128),
        // frame 4 the actor to 40, 50. Segment 1 (no actor): an actor move, then levelData[2] = 5.
        Bytes s0 = new Bytes().b(2, 1).w(30).w(2).w(0).b(2).b(22, 4).b(71).w(2, 9, 1).w(4).b(1).b(21).w(40, 50);
        Bytes s1 = new Bytes().b(0, 0).w(1).w(0).b(2).b(21).w(1, 2).b(71).w(2, 5, 2);
        loadTable(new Bytes(), s0, s1, new Bytes().b(0, 0).w(0));
        call("initSegment", 0, false);
        call("initSegment", 1, false);
        assertFalse((Boolean) call("stepScript", 0));
        assertEquals(9, SoundSettings.levelData[1]);
        call("stepScript", 1);
        assertEquals(5, SoundSettings.levelData[2]);
        // Frames 1 to 3 glide a quarter of the way each; frame 4 places the actor and ends.
        call("stepScript", 0);
        call("stepScript", 0);
        // Frames 1 and 2 each move the actor a quarter of the way from (0, 10) to (40, 50), 10
        // pixels per axis, giving (20, 30).
        assertEquals(20 << 8, actor.posX);
        // + binds tighter than <<, so this is (10 + 20) << 8.
        assertEquals(10 + 20 << 8, actor.posY);
        call("stepScript", 0);
        assertFalse((Boolean) call("stepScript", 0));
        assertEquals(40 << 8, actor.posX);
        assertEquals(50 << 8, actor.posY);
        assertEquals(-1, SoundSettings.pc[0]);
        assertTrue((Boolean) call("stepScript", 0));
    }

    @Test
    public void backgroundTrackLoopsWhenEnabledAndRunsOnceOtherwise() throws Exception {
        // Track 7: one block adding 1 to the timer (command 152 through opcode 63).
        Bytes loop = new Bytes().b(0, 0).w(1).w(0).b(1).b(63).w(152, 1, 0, 0);
        Bytes idle = new Bytes().b(0, 0).w(1).w(100).b(0);
        loadTable(new Bytes(), loop, idle, idle);
        cmd(100, 2, 7, -1, -1);
        for (int i = 0; i < 6; i++) {
            call("updateBackgroundSegments");
        }
        // In loop mode the one-block track adds 1 on every second update, so six updates give 3.
        // In once mode it adds one more and then goes idle.
        assertEquals(3, SoundSettings.elapsedTime);
        assertTrue(SoundSettings.segmentActive[0]);
        cmd(100, 1, 7, -1, -1);
        for (int i = 0; i < 6; i++) {
            call("updateBackgroundSegments");
        }
        assertEquals(4, SoundSettings.elapsedTime);
        assertFalse(SoundSettings.segmentActive[0]);
    }

    @Test
    public void aCinematicHoldsThePlayerAndIsSkippableWhenSeenBefore() throws Exception {
        SoundSettings.camera = GameObject.spawn(new int[] {3, -1, 0, 0, 0});
        GameObject player = GameObject.spawn(new int[] {5, 10, 24, 96, 0});
        Bytes intro = new Bytes().b(1, 1).w(1).w(30).b(0);
        loadTable(new Bytes(), intro, intro, intro);
        GameObject.firePending = true;
        player.state = GameObject.STATE_WALK;
        // Mode 0 runs track 9 as a cinematic. Its only segment is index 2, so the active range is
        // start 2, count 1. Pending fire is cleared and a walking player is set to stand.
        cmd(100, 0, 9, -1, -1);
        assertEquals(2, SoundSettings.cinematicStage);
        assertFalse(SoundSettings.cinematicSeen);
        assertFalse(GameObject.firePending);
        assertEquals(2, SoundSettings.activeSegmentStart);
        assertEquals(1, SoundSettings.activeSegmentCount);
        assertEquals(GameObject.STATE_STAND, player.state);
        call("stopCinematic");
        assertEquals(3, SoundSettings.cinematicStage);
        assertFalse(SoundSettings.segmentActive[2]);
        // Starting the same track again is marked as seen because playedTrackKeys kept it. reset()
        // clears it between tests.
        cmd(100, 0, 9, -1, -1);
        assertTrue(SoundSettings.cinematicSeen);
    }

    @Test
    public void comparisonsAndAllOfThemOrAnyOfThem() {
        SoundSettings.saveData[3] = -2;
        SoundSettings.levelData[1] = 6;
        // Sources: 0/1 literal, 2 the value, 3 the flag, 4 saveData, 5 levelData.
        cmd(103, 0, -1, -1, -1);
        cmd(104, 4, 3, -1, -1);
        cmd(105, 2, -2, -1, -1);
        cmd(106, 0, -1, -1, -1);
        cmd(106, 4, -1, -1, -1);
        cmd(106, 5, -1, -1, -1);
        assertTrue(SoundSettings.conditionFlag);
        cmd(104, 5, 1, -1, -1);
        cmd(106, 3, -1, -1, -1);
        cmd(106, 1, -1, -1, -1);
        assertTrue(SoundSettings.conditionFlag);
        cmd(106, 2, -1, -1, -1);
        assertFalse(SoundSettings.conditionFlag);
        // AND: once false it stays false.
        cmd(106, 3, -1, -1, -1);
        assertFalse(SoundSettings.conditionFlag);
        // OR: false until one test holds, then it stays true.
        cmd(103, 1, -1, -1, -1);
        cmd(105, 3, -1, -1, -1);
        cmd(106, 2, -1, -1, -1);
        assertFalse(SoundSettings.conditionFlag);
        cmd(104, 1, -1, -1, -1);
        cmd(106, 0, -1, -1, -1);
        cmd(104, 0, -1, -1, -1);
        cmd(106, 0, -1, -1, -1);
        assertTrue(SoundSettings.conditionFlag);
    }

    @Test
    public void conditionalCommandsAndStoresFollowTheFlag() throws Exception {
        loadTable(new Bytes(), new Bytes().b(0, 0).w(1).w(9).b(0), new Bytes().b(0, 0).w(0),
                new Bytes().b(0, 0).w(0));
        SoundSettings.conditionFlag = true;
        // Command 128 takes source, value and index into levelData. 108 forwards it only while the
        // flag is set and 110 only while it is clear, so levelData[0] ends up 7 here and 3 at 466.
        cmd(108, 128, 2, 7, 0);
        cmd(110, 128, 2, 8, 0);
        cmd(109, 2, 7, -1, -1);
        assertEquals(7, SoundSettings.levelData[0]);
        assertFalse(SoundSettings.segmentActive[0]);
        cmd(107, 2, 7, -1, -1);
        assertTrue(SoundSettings.segmentActive[0]);
        // Stores: values as bytes, sources as for the operands.
        cmd(112, 2, 300, 10, -1);
        cmd(112, 3, 0, 11, -1);
        cmd(112, 5, 0, 12, -1);
        cmd(112, 4, 10, 13, -1);
        assertArrayEquals(new byte[] {44, 1, 7, 44}, new byte[] {SoundSettings.saveData[10],
                SoundSettings.saveData[11], SoundSettings.saveData[12], SoundSettings.saveData[13]});
        SoundSettings.conditionFlag = false;
        cmd(108, 128, 2, 1, 0);
        cmd(110, 128, 2, 3, 0);
        cmd(128, 3, 0, 2, -1);
        cmd(128, 1, 0, 1, -1);
        assertArrayEquals(new int[] {3, 1, 0, 0}, SoundSettings.levelData);
    }

    /** Level 0's map (/11): walls round the border and in column 20, floor elsewhere. */
    static void loadMap() throws Exception {
        ResourceLoader.openResource("/11");
        byte[] header = ResourceLoader.readResource(0);
        byte[] map = ResourceLoader.readResource(1);
        byte[] nibbles = ResourceLoader.readResource(3);
        ResourceLoader.closeResource();
        SoundBase.setClip(128, 131, 8, 8);
        SoundBase.loadTileSet(1, header, map, null, null, true, 0, 0, 0);
        SoundSettings.mapWidth = SoundBase.getMapWidth(1);
        SoundSettings.mapHeight = SoundBase.getMapHeight(1);
        call("unpackNibbles", nibbles);
    }

    @Test
    public void tilesMatchTheirCollisionBitsAndOffTheMapIsSolid() throws Exception {
        loadMap();
        assertTrue(SoundSettings.tileMatches(20, 5, 8));
        assertFalse(SoundSettings.tileMatches(20, 11, 8));
        // Pixels map to 8-pixel tiles: x 167 lies in column 20 and x 168 in column 21.
        assertTrue(SoundSettings.isBlocked(167, 40, 8));
        assertFalse(SoundSettings.isBlocked(168, 40, 8));
        // Raw values 15 and 3 read as 16, 12 as 64; raw 14 passes with passThrough.
        int[] raw = {15, 3, 12, 8, 14};
        int[] read = {16, 16, 64, 8, 14};
        for (int i = 0; i < raw.length; i++) {
            SoundSettings.tileCollision[1] = (byte) raw[i];
            int bits = 0;
            for (int b = 1; b < 128; b <<= 1) {
                bits |= SoundSettings.tileMatches(0, 0, b) ? b : 0;
            }
            assertEquals(read[i], bits);
        }
        GameObject.passThrough = true;
        assertTrue(SoundSettings.isFree(0, 0));
        GameObject.passThrough = false;
        assertFalse(SoundSettings.isFree(0, 0));
        // Off the map counts as bits 4 and 8, also a few pixels left of or above it.
        SoundSettings.tileCollision[1] = 0;
        assertTrue(SoundSettings.tileMatches(-1, 3, 4));
        // This map is 24 rows high, so row 24 is already off the map.
        assertTrue(SoundSettings.tileMatches(3, 24, 8));
        assertFalse(SoundSettings.tileMatches(3, 23, 8));
        assertTrue(SoundSettings.isBlocked(-4, 20, 8));
        assertTrue(SoundSettings.isBlocked(20, -4, 8));
        // An empty cell (tile 255) has no entry, also with passThrough.
        SoundBase.loadTileSet(1, new byte[] {1, 1}, new byte[] {(byte) 255}, null, null, true, 0, 0, 0);
        GameObject.passThrough = true;
        assertFalse(SoundSettings.tileMatches(0, 0, 8));
        GameObject.passThrough = false;
    }

    @Test
    public void linesStopAtTheFirstSolidPoint() throws Exception {
        loadMap();
        int[] hit = new int[2];
        assertTrue(SoundSettings.traceLine(24, 96, 150, 96, 8, hit));
        assertArrayEquals(new int[] {24, 96}, hit);
        // Up into the border row (y 0..7) and right into the wall of column 20 (x 160..167).
        assertFalse(SoundSettings.traceLine(24, 96, 24, 0, 8, hit));
        assertArrayEquals(new int[] {24, 7}, hit);
        assertFalse(SoundSettings.traceLine(100, 64, 200, 64, 8, hit));
        assertTrue(hit[0] >= 160 && hit[0] < 168 && hit[1] == 64);
        assertTrue(SoundSettings.isLineClear(100, 96, 200, 96, 8));
    }

    /**
     * A point len away from (100, 100) in fixed point, at deg degrees clockwise from straight up,
     * with y growing downwards.
     */
    static int[] at(int deg, int len) {
        double r = Math.toRadians(deg);
        return new int[] {(100 << 8) + (int) Math.round(Math.sin(r) * len), (100 << 8) - (int) Math.round(Math.cos(r) * len)};
    }

    @Test
    public void directionsOfAVectorTurnWithIt() {
        int[] o = {100 << 8, 100 << 8};
        GameObject.origin = o;
        for (int k = 0; k < 8; k++) {
            int[] p = at(k * 45, 40 << 8);
            // With 0 pointing up and counting clockwise, quadrantBetween returns one of 8 steps,
            // findDirection one of 32 and snapDirection one of 16.
            assertEquals(k, SoundSettings.quadrantBetween(p, o));
            assertEquals(k, SoundSettings.directionToTarget(p));
            assertEquals(k << 2, SoundSettings.findDirection(p, o));
            assertEquals(k << 1, SoundSettings.snapDirection(p, o));
            assertEquals(k, SoundSettings.directionBetween(p[0], p[1], o[0], o[1]));
        }
        // Between two of the 16 vectors findDirection gives the odd step, snapDirection the nearer.
        assertEquals(3, SoundSettings.findDirection(at(34, 40 << 8), o));
        assertEquals(2, SoundSettings.snapDirection(at(40, 40 << 8), o));
        assertEquals(2, SoundSettings.findFacing(at(100, 40 << 8), o));
        assertEquals(6, SoundSettings.findFacing(at(260, 40 << 8), o));
        // A quarter turn of the vector turns every answer by a quarter.
        for (int deg = 5; deg < 90; deg += 5) {
            for (int q = 1; q < 4; q++) {
                int[] p = at(deg, 40 << 8);
                int[] r = at(deg + 90 * q, 40 << 8);
                assertEquals(deg + " " + q, (SoundSettings.quadrantBetween(p, o) + 2 * q) % 8, SoundSettings.quadrantBetween(r, o));
                assertEquals((SoundSettings.findDirection(p, o) + 8 * q) % 32, SoundSettings.findDirection(r, o));
                assertEquals((SoundSettings.snapDirection(p, o) + 4 * q) % 16, SoundSettings.snapDirection(r, o));
            }
        }
    }

    @Test
    public void sweepsAndSegmentsAgainstBoxes() {
        int[] box = {10 << 8, 10 << 8, 20 << 8, 20 << 8};
        // Overlapping and still: 0; apart (or edge to edge) and still: never.
        assertEquals(0, SoundSettings.computeSweepTime(new int[] {15 << 8, 15 << 8, 25 << 8, 25 << 8}, box, new int[] {0, 0}));
        // Edges touching at x 20 count as apart.
        assertEquals(-1, SoundSettings.computeSweepTime(new int[] {20 << 8, 10 << 8, 30 << 8, 20 << 8}, box, new int[] {0, 0}));
        // The same sweep along x and along y (boxes mirrored on the diagonal) meets at the same
        // time, within one step, and never when the other axis keeps them apart.
        int[] mx = {0, 12 << 8, 6 << 8, 18 << 8};
        int[] my = {12 << 8, 0, 18 << 8, 6 << 8};
        for (int v = -(12 << 8); v <= 12 << 8; v += 3 << 8) {
            int tx = SoundSettings.computeSweepTime(mx, box, new int[] {v, 0});
            assertEquals(tx, SoundSettings.computeSweepTime(my, box, new int[] {0, v}));
            // Times lie between -1 (never) and 256; 0 means overlapping already.
            assertTrue(tx >= -1 && tx <= 256);
            assertEquals(-1, SoundSettings.computeSweepTime(new int[] {0, 30 << 8, 6 << 8, 36 << 8}, box, new int[] {v, 0}));
        }
        int[] rect = {10, 10, 20, 20};
        assertTrue(SoundSettings.segmentIntersectsRect(rect, 0, 15, 30, 15));
        assertTrue(SoundSettings.segmentIntersectsRect(rect, 0, 0, 10, 10));
        assertFalse(SoundSettings.segmentIntersectsRect(rect, 0, 5, 30, 5));
        // The bounding boxes meet but the line passes the corner.
        assertFalse(SoundSettings.segmentIntersectsRect(rect, 0, 15, 15, 0));
        // segmentIntersectsRect must leave the rectangle it is given unchanged.
        assertArrayEquals(new int[] {10, 10, 20, 20}, rect);
    }
}
