/**
 * Vertical position 55 pixels above the screen bottom, computed from screen height.
 */
interface ScreenLayout {
    int bottomOffset = ResourceLoader.getScreenHeight() - 55;
}
