/**
 * Ten ascending sound ids from 0 to 12, skipping 7, 9 and 11.
 */
interface SoundPitches {
    int[] preloadedSounds = {
            0, 1, 2, 3, 4,
            5, 6, 8, 10, 12
    };
}
