/*
 * Wraps a native handle from the litedvrobot library: Init creates it, connect logs in and records
 * whether that succeeded, and the query methods pass the robot handle through. Pan, tilt, zoom,
 * focus, iris and preset calls use a second handle, m_ptz, which stays 0 until getPTZ(channel)
 * fetches one, so that call must come first. destroy releases the robot and zeroes both handles.
 */
package icatch.video.h264;

import icatch.video.h264.exception.LiteError;

public class LiteDVRobot
{
	private static final String LOGTAG = "__LiteDVRobot__";
	
	/**
	 * Native handle from Init; 0 after destroy.
	 */
	private long m_robot;
	/**
	 * PTZ handle for the channel last passed to getPTZ(int); the PTZ methods hand it to native
	 * code unchecked.
	 */
	private long m_ptz = 0;
	private boolean m_connect = false;
	
	LiteDVRobot()
	{
		m_robot = Init();
	}
	
	public void destroy()
	{
		Destroy(m_robot);
		m_connect = false;
		m_ptz = 0;
		m_robot = 0;
	}

	public long robot()
	{
		return m_robot;
	}

	public boolean isConnected()
	{
		return m_connect;
	}

	public int connect(String ip, int port, String user, String password)
	{
		// Only LiteError.Ok marks the robot connected; any other code clears the flag and is
		// returned for the caller to report.
		int error = Connect(m_robot, ip, port, user, password);
		
		if(error == LiteError.Ok)
			m_connect = true;
		else
			m_connect = false;
		
		return error;
	}

	public int getDVRSeries()
	{
		return GetSeries(m_robot);
	}

	public boolean isPTZSupported()
	{
		// PTZ counts as supported for any series other than DVRSeries.Unknown.
		return getDVRSeries() != DVRSeries.Unknown;
	}

	public void ack()
	{
		Ack(m_robot);
	}
	
	public int getChannelCount()
	{
		return GetChannelCount(m_robot);
	}
	
	public String getChannelName(int channel)
	{
		return GetChannelName(m_robot, channel);
	}
	
	public void resetPTZ()
	{
		m_ptz = 0;
	}
	
	public long getPTZ(int channel)
	{
		// Keeps the fetched handle, replacing the one for any earlier channel.
		return m_ptz = GetPTZ(m_robot, channel);
	}
	
	public long getPTZ()
	{
		return m_ptz;
	}
	
	public void panTilt(int xs, int ys, int x, int y, boolean block)
	{
		PanTilt(m_ptz, xs, ys, x, y, block);
	}
	
	public int getPresentCount()
	{
		return GetPresetCount(m_ptz);
	}
	
	public void setPreset(int preset)
	{
		SetPreset(m_ptz, preset);
	}
	
	public void goPreset(int preset)
	{
		GoPreset(m_ptz, preset);
	}
	
	public void zoomIn(int speed, boolean block)
	{
		ZoomIn(m_ptz, speed, block);
	}
	
	public void zoomOut(int speed, boolean block)
	{
		ZoomOut(m_ptz, speed, block);
	}
	
	public void focusIn(int speed, boolean block)
	{
		FocusIn(m_ptz, speed, block);
	}
	
	public void focusOut(int speed, boolean block)
	{
		FocusOut(m_ptz, speed, block);
	}
	
	public void irisOpen(int speed, boolean block)
	{
		IrisOpen(m_ptz, speed, block);
	}
	
	public void irisClose(int speed, boolean block)
	{
		IrisClose(m_ptz, speed, block);
	}
	
	public void ptzStop()
	{
		PTZStop(m_ptz);
	}
	
	static
	{
		// Runs once when the class is first used, before any native method can be called.
		System.loadLibrary("litedvrobot");
	}
	
	static private native long Init();
	static private native void Destroy(long robot);
	static private native int Connect(long robot, String ip, int port, String user, String password);
	static private native int GetSeries(long robot);
	static private native void Ack(long robot);	
	static private native int GetChannelCount(long robot);
	static private native int GetRelayCount(long robot);	
	static private native long GetPTZ(long robot, int idx);
	static private native String GetChannelName(long robot, int idx);
	static private native void RelayOn(long robot, int idx, int on);	
	static private native void PanTilt(long ptz, int xS, int yS, int x, int y, boolean block);
	static private native void SetPreset(long ptz, int idx);
	static private native void GoPreset(long ptz, int idx);
	static private native int GetPresetCount(long ptz);	
	static private native void ZoomIn(long ptz, int speed, boolean block);
	static private native void ZoomOut(long ptz, int speed, boolean block);
	static private native void FocusIn(long ptz, int speed, boolean block);
	static private native void FocusOut(long ptz, int speed, boolean block);
	static private native void IrisOpen(long ptz, int speed, boolean block);
	static private native void IrisClose(long ptz, int speed, boolean block);
	static private native void PTZStop(long ptz);
	
}
