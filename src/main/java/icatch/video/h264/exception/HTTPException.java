/*
 * Checked exception always built with a message, as Stream_Playback throws it.
 */
package icatch.video.h264.exception;

public class HTTPException extends Exception {
	public HTTPException(String message) {
		super(message);
	}
}
