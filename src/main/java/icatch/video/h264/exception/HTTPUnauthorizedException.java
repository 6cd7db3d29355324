/*
 * Checked exception, with or without a message; thrown for non-200 replies.
 */
package icatch.video.h264.exception;

public class HTTPUnauthorizedException extends Exception {
	public HTTPUnauthorizedException() {
		super();
	}

	public HTTPUnauthorizedException(String message) {
		super(message);
	}
}
