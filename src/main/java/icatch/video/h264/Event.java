/*
 * Owns a HandlerThread whose Looper runs commands one at a time: sendMessage posts them and handle
 * dispatches them by message code. Connecting creates the LiteDVRobot and stores it in the client,
 * so later stop and PTZ commands find it. Starting a stream builds the series' StreamThread, stops
 * the old stream and starts the new thread. destroy() quits the looper, and commands still queued
 * are then not run.
 */
package icatch.video.h264;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import icatch.video.h264.exception.LiteError;

/**
 * Runs the live view's commands on its own thread, one after another in the order sent: the
 * robot's connect and PTZ calls and the starts and stops of the streams. Results go to the
 * activity's handler.
 */
public class Event {
	private static final String LOGTAG = "__Event__";
	/**
	 * One speed for every PTZ move, iris, focus and zoom command.
	 */
	private static final int PTZ_SPEED = 5;

	private UIMainActivity m_main;
	private Client m_client;
	HandlerThread m_thread;
	private Handler m_handler;

	Event(UIMainActivity main, Client client) {
		m_main = main;
		m_client = client;
		m_thread = new HandlerThread("Event");
		m_thread.start();
		m_handler = new Handler(m_thread.getLooper()) {
			public void handleMessage(Message msg) {
				handle(msg);
			}
		};
	}

	public void sendMessage(int what) {
		MessageFactory.sendMessage(m_handler, what);
	}

	public void sendMessage(int what, int arg1) {
		MessageFactory.sendMessage(m_handler, what, arg1);
	}

	public void sendMessage(int what, int arg1, int arg2) {
		MessageFactory.sendMessage(m_handler, what, arg1, arg2);
	}

	public void destroy() {
		m_thread.quit();
	}

	private void handle(Message msg) {
		Log.i(LOGTAG, "handle " + Integer.toString(msg.what));
		// Read once per command; it is null until connect runs and again after
		// DVROBOT_CONNECT_STOP.
		LiteDVRobot robot = m_client.robot();
		switch (msg.what) {
		case Msg.DVROBOT_CONNECT_START:
			connect();
			break;
		case Msg.DVROBOT_CONNECT_STOP:
			// This needs a robot stored by an earlier connect. Clearing the reference afterwards
			// makes PTZ commands do nothing until the next connect.
			robot.destroy();
			m_client.m_robot = null;
			m_main.sendMessage(Msg.AC_MAIN_RESET_DIALOG);
			break;
		case Msg.AC_MAIN_CONNECT:
			startStream(msg.arg1);
			break;
		case Msg.CLIENT_CONNECT_FAILED:
		case Msg.CLIENT_CONNECT_STOP:
			m_client.stopStream();
			break;
		default:
			// PTZ commands act on the camera chosen by the last DVROBOT_GET_PTZ.
			if (robot != null)
				ptz(robot, msg);
			break;
		}
	}

	/**
	 * Logs in to the DVR; its channel names go to the dialogs (AC_MAIN_SET_DIALOG) before the stream
	 * starts (AC_MAIN_CONNECT_WITHOUT_POPUP).
	 */
	private void connect() {
		LiteDVRobot robot = new LiteDVRobot();
		// Stored before the login, so the robot stays in the client even when the login fails.
		m_client.m_robot = robot;
		int error = robot.connect(m_client.ip(), m_client.port(), m_client.user(), m_client.password());
		// On failure the activity gets the error code as arg1, and no stream is started.
		if (error != LiteError.Ok) {
			Log.i(LOGTAG, "robot connect error=" + Integer.toString(error));
			m_main.sendMessage(Msg.DVROBOT_CONNECT_FAILED, error);
			return;
		}
		// Channel names are gathered on this thread and passed as a String array under the key
		// chname.
		String[] names = new String[robot.getChannelCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = robot.getChannelName(i);
		Message msg = Message.obtain();
		msg.what = Msg.AC_MAIN_SET_DIALOG;
		Bundle data = new Bundle();
		data.putStringArray("chname", names);
		msg.setData(data);
		m_main.handler().sendMessage(msg);
		m_main.sendMessage(Msg.AC_MAIN_CONNECT_WITHOUT_POPUP);
	}

	private void startStream(int series) {
		StreamThread stream;
		// A series other than X11, X11Z and Moai returns before the current stream is touched, so
		// that stream keeps running.
		if (series == DVRSeries.X11 || series == DVRSeries.X11Z)
			stream = new Stream_X11(m_client);
		else if (series == DVRSeries.Moai)
			stream = new Stream_Moai(m_client);
		else {
			Log.i(LOGTAG, "no stream for DVR series " + Integer.toString(series));
			return;
		}
		// The old stream stops before the new one is published. firstFrame is cleared so the
		// renderer reports the first picture of the new stream.
		m_client.stopStream();
		m_client.setFirstFrame(false);
		m_client.m_stream = stream;
		stream.m_thread.start();
	}

	private void ptz(LiteDVRobot robot, Message msg) {
		switch (msg.what) {
		case Msg.DVROBOT_GET_PTZ:
			long ptz = robot.getPTZ(msg.arg1);
			// arg1 is 1 when getPTZ returned non-zero for the channel, and arg2 carries the preset
			// count.
			m_main.sendMessage(Msg.DVROBOT_GOT_PTZ, (ptz != 0) ? 1 : 0, robot.getPresentCount());
			break;
		case Msg.DVROBOT_PTZ_GO_PRESET: robot.goPreset(msg.arg1); break;
		case Msg.DVROBOT_PTZ_SET_PRESET: robot.setPreset(msg.arg1); break;
		case Msg.DVROBOT_PTZ_IRIS_OPEN: robot.irisOpen(PTZ_SPEED, false); break;
		case Msg.DVROBOT_PTZ_IRIS_CLOSE: robot.irisClose(PTZ_SPEED, false); break;
		case Msg.DVROBOT_PTZ_FOCUS_IN: robot.focusIn(PTZ_SPEED, false); break;
		case Msg.DVROBOT_PTZ_FOCUS_OUT: robot.focusOut(PTZ_SPEED, false); break;
		// arg1, arg2: the drag in pixels (y up), snapped to an axis near it
		case Msg.DVROBOT_PTZ_PANTILT: robot.panTilt(PTZ_SPEED, PTZ_SPEED, msg.arg1, msg.arg2, false); break;
		case Msg.DVROBOT_PTZ_ZOOMIN: robot.zoomIn(PTZ_SPEED, false); break;
		case Msg.DVROBOT_PTZ_ZOOMOUT: robot.zoomOut(PTZ_SPEED, false); break;
		case Msg.DVROBOT_PTZ_STOP: robot.ptzStop(); break;
		}
	}
}
