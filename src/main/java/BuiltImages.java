public interface BuiltImages {
	// an id's high 16 bits carry the count less one of the run it starts
	public static final int ICON_FRAMES = (15 << 16) | 200;
	public static final int SELECTOR_FRAMES = (13 << 16) | 220;
	public static final int LEFT_BUTTON_FRAMES = 240;
	public static final int RIGHT_BUTTON_FRAMES = 241;
	public static final int BAR_GRID = 242;
	public static final int BAR_GRADIENT = 243;
}
