/*
 * Checked exception with no constructor or message of its own.
 */
package icatch.video.h264.exception;

public class ChannelUnavailableException extends Exception {
}
