/*
 * Checked exception always built with a message, such as split's "Split error".
 */
package icatch.video.h264.exception;

public class StreamParseException extends Exception {
	public StreamParseException(String message) {
		super(message);
	}
}
