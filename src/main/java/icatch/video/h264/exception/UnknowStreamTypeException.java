/*
 * Checked exception with no constructor or fields of its own.
 */
package icatch.video.h264.exception;

public class UnknowStreamTypeException extends Exception {
}
