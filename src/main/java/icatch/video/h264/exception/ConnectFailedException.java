/*
 * Checked exception made with or without a message for Exception.
 */
package icatch.video.h264.exception;

public class ConnectFailedException extends Exception {
	public ConnectFailedException() {
		super();
	}

	public ConnectFailedException(String message) {
		super(message);
	}
}
