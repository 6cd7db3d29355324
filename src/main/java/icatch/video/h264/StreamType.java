/*
 * Lists the two stream formats, JPEG and H.264.
 */
package icatch.video.h264;

public enum StreamType {
	JPEG, H264
}
