/**
 * Values shared between classes: the last measured text's line width and height, and the URL
 * that the MIDlet opens on exit.
 */
final class TextMetrics
{
	static String exitUrl;
	static int maxLineWidth;
	static int totalHeight;
}
