public interface Constants {
	// first of the four darkened slot pictures (244-247)
	public static final int imageBase = 244;
}
