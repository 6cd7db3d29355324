package icatch.video.h264;

/**
 * Thread type of the stream's decode worker.
 */
public class DecodeThread extends Thread {
}
