/*
 * Checked exception with no message constructor; its type alone is the signal.
 */
package icatch.video.h264.exception;

public class IOTimeoutException extends Exception {
}
