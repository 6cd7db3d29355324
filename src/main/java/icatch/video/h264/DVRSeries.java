/*
 * Event.startStream maps X11 and X11Z to Stream_X11 and Moai to Stream_Moai, and starts no stream
 * for Unknown.
 */
package icatch.video.h264;

/**
 * DVR series as the robot reports them (LiteDVRobot.getDVRSeries()).
 */
public class DVRSeries {
	public static final int
	Unknown = 0,
	X11 = 1,
	X11Z = 2,
	Moai = 3;
}
