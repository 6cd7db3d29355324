/*
 * Runs on the GL thread. Each onDrawFrame first honors a pending clear request from the panel.
 * Otherwise it pulls new frames from the client's ring into up to four cell bitmaps, uploads
 * changed cells as square textures and draws each cell over its share of the surface. The ring is
 * read by counting: the stream's video frame count says how many frames were written, and frame i
 * is in slot i % FRAME_BUFFER_LENGH. Surface size and texture names are static and are shared with
 * the touch lookup and Destroy().
 */
package icatch.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the client's frames on the panel (OpenGL ES 1): in single-channel mode the newest frame
 * fills the surface; in quarter mode each frame goes to the cell of its channel on the current
 * turn (0 top left, 1 top right, 2 bottom left, 3 bottom right).
 */
public class FrameRender implements GLSurfaceView.Renderer {
	private static final String LOGTAG = "__FrameRender__";
	/**
	 * Cells are scaled to this square size before upload; a power of two, as OpenGL ES 1 textures
	 * need.
	 */
	private static final int TEXTURE_SIZE = 512;
	// the whole texture, corner for corner with the cell's triangle strip
	private static final FloatBuffer TEXTURE_CORNERS = floats(0, 0, 1, 0, 0, 1, 1, 1);

	/**
	 * Static so the touch lookup, which has no renderer instance, sees the size of the last
	 * surface.
	 */
	private static int s_width = 0, s_height = 0;
	private static int[] s_textures = null;

	private UIMainActivity m_main;
	Bitmap[] m_cells = new Bitmap[4];
	private boolean[] m_cellChanged = new boolean[4];

	private StreamThread m_stream = null;
	public int m_renderCount = 0;                 // frames of m_stream taken so far
	public boolean m_orbitRenderRequest = false;  // the ring went round before its frames were taken
	public int m_renderIndex = 0;                 // ring slot taken last

	public FrameRender(Context context) {
		m_main = (UIMainActivity) context;
	}

	/** The surface and its GL context are gone, and with them the textures. */
	public static void Destroy() {
		s_textures = null;
	}

	/** Quarter cell under the point, or -1 outside the surface. */
	public static int WhichOneBeTouchedWithPoint(float x, float y) {
		// Example on an 800x480 surface: (500, 300) is in the right half (1) and the bottom half
		// (2), so cell 3. Before the first onSurfaceChanged the size is 0, so every point is
		// outside.
		if (x < 0 || y < 0 || x >= s_width || y >= s_height)
			return -1;
		return ((x < s_width / 2) ? 0 : 1) + ((y < s_height / 2) ? 0 : 2);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		s_textures = new int[4];
		gl.glGenTextures(4, s_textures, 0);
		for (int i = 0; i < 4; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, s_textures[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// A new context holds no texture data, so every cell is uploaded again on its next
			// draw.
			m_cellChanged[i] = true;
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glClearColor(0, 0, 0, 1);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		s_width = width;
		s_height = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// y grows downwards, as in touch coordinates and bitmaps
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void onDrawFrame(GL10 gl) {
		GLPanel panel = m_main.panel();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// After a channel, turn or type switch the old pictures are cleared, not drawn.
		if (panel._requestClearCount > 0) {
			panel._requestClearCount--;
			m_cells = new Bitmap[4];
			return;
		}
		takeFrames();
		Client client = m_main.client();
		// Quarter view draws cells 0 to 3; single view draws only cell 0, where takeFrames puts
		// every frame.
		int cells = (client.channelMode() == 1) ? 4 : 1;
		boolean drawn = false;
		for (int i = 0; i < cells; i++) {
			if (m_cells[i] == null)
				continue;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, s_textures[i]);
			if (m_cellChanged[i]) {
				// Uploads only when a cell got a new bitmap or the context was recreated;
				// otherwise the bound texture is reused.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, Bitmap.createScaledBitmap(m_cells[i], TEXTURE_SIZE, TEXTURE_SIZE, true), 0);
				m_cellChanged[i] = false;
			}
			// Example in quarter view on 800x480: cell 3 has w 400 and h 240, with x = (3 % 2) *
			// 400 = 400 and y = (3 / 2) * 240 = 240.
			float w = s_width / (float) (cells == 4 ? 2 : 1), h = s_height / (float) (cells == 4 ? 2 : 1);
			float x = (i % 2) * w, y = (i / 2) * h;
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(x, y, x + w, y, x, y + h, x + w, y + h));
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_CORNERS);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			drawn = true;
		}
		// Reported once per stream, because Event clears firstFrame when it starts a stream.
		if (drawn && !client.firstFrame()) {
			client.setFirstFrame(true);
			m_main.sendMessage(Msg.RENDER_FIRST_I_FRAME);
		}
	}

	/**
	 * Takes into the cells the frames the stream wrote into the client's ring since the last
	 * call (at most a ring's length of them).
	 */
	void takeFrames() {
		Client client = m_main.client();
		// A new stream counts its frames from zero, so the renderer's count restarts with it.
		if (client.m_stream != m_stream) {
			m_stream = client.m_stream;
			m_renderCount = 0;
		}
		int count = client.streamVideoFrameCount();
		// Example: count 20 and renderCount 10 give true, because 8 slots cannot hold 10 unread
		// frames.
		m_orbitRenderRequest = (count - m_renderCount > Client.FRAME_BUFFER_LENGH);
		// Quarter view takes every unread frame still in the ring, so each channel's cell gets its
		// newest picture. Single view needs only the newest frame. Example: count 20, renderCount
		// 10, ring 8: quarter view starts at 12, single view at 19.
		int first = (client.channelMode() == 1) ? Math.max(m_renderCount, count - Client.FRAME_BUFFER_LENGH) : Math.max(m_renderCount, count - 1);
		for (int i = first; i < count; i++) {
			m_renderIndex = i % Client.FRAME_BUFFER_LENGH;
			BMPImage bmp = client.bmp(m_renderIndex);
			Bitmap picture;
			int channel;
			// Bytes, position and channel are read under the slot's lock, so they come from a
			// single write by writers that lock the slot.
			synchronized (bmp) {
				picture = BitmapFactory.decodeByteArray(bmp.getByte(), 0, bmp.position());
				channel = bmp.channel();
			}
			// Example: on turn 2, channel 5 maps to cell 5 - 4 = 1. A channel from another turn
			// gives a cell outside 0..3 and is skipped.
			int cell = (client.channelMode() == 1) ? channel - (client.channelTurn() - 1) * 4 : 0;
			if (picture == null || cell < 0 || cell > 3) {
				Log.i(LOGTAG, "frame " + Integer.toString(i) + " not drawn, channel " + Integer.toString(channel));
				continue;
			}
			m_cells[cell] = picture;
			m_cellChanged[cell] = true;
		}
		// Advanced past skipped and undecodable frames too, so they are not tried again.
		m_renderCount = count;
	}

	private static FloatBuffer floats(float... values) {
		// Direct buffer in native byte order, as GL client arrays need. The position goes back to
		// 0 so GL reads from the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
