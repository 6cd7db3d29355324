/*
 * Result codes as plain int constants, Ok being 0 and the other five 1 to 5.
 */
package icatch.video.h264.exception;

/**
 * Results of the robot's connect (LiteDVRobot.connect()).
 */
public class LiteError {
	public static final int
	Ok = 0,
	Error = 1,
	Connect_Error = 2,
	HTTP_401 = 3,
	Get_Moai_Profile_error = 4,
	Model_Not_Exit = 5;
}
