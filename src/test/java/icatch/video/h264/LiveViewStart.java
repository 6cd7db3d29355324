/*
 * Launches the live view under Robolectric against a DVR on the local host, logs in and waits for
 * frames, prints what the screen shows, and renders the window's view tree into a PNG. start
 * drives LiveView from login through settle and waitForFrames before it reads any label or popup.
 * It then hands the decor view to draw, which walks the tree recursively and paints each shown
 * view at its window position. Nothing is asserted; the printed lines and the image are the
 * output.
 */
package icatch.video.h264;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the live view under Robolectric, adds the DVR at 127.0.0.1 and the
 * port given by -Ddvr.port (default 8080) in the DVR list's form, connects, prints what the screen
 * shows and writes target/live-view.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewStart {
	@Test
	public void start() throws Exception {
		// A dvr.port value that is not a number throws NumberFormatException before the app is
		// built.
		int port = Integer.parseInt(System.getProperty("dvr.port", "8080"));
		LiveView app = new LiveView();
		app.login("DVR", "127.0.0.1", port, "123456", false);
		System.out.println("start shot: " + (app.startShotShown ? "shown, then the DVR list" : "none"));
		app.settle();
		// The popup is printed twice: once here, after settle but before any frame, and again
		// after three frames. Printing both shows a popup that appears while connecting and is
		// gone once pictures arrive.
		System.out.println("popup: " + (LiveView.popup() == null ? "none" : LiveView.popup()));
		app.waitForFrames(3);
		System.out.println("channel: " + app.text(R.id.ch_text));
		System.out.println("type: " + app.text(R.id.button_type));
		System.out.println("popup: " + (LiveView.popup() == null ? "none" : LiveView.popup()));
		System.out.println("channels: " + app.main.channelDialogContentHelper().list());
		System.out.println("PTZ button: " + (app.main.findViewById(R.id.button_ptz).isShown() ? "shown" : "hidden"));
		View window = app.main.getWindow().getDecorView();
		// BufferedImage refuses a zero width or height, so this throws if the decor view has not
		// been laid out. TYPE_INT_RGB drops alpha.
		BufferedImage png = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
		draw(png.createGraphics(), window, app);
		File file = new File("target/live-view.png");
		ImageIO.write(png, "png", file);
		System.out.println("window " + png.getWidth() + "x" + png.getHeight() + " written to " + file);
		app.close();
	}

	/**
	 * Draws the shown views: the panel's video as FrameRender holds it (a GL surface draws nothing
	 * here) and the texts of the other views, each at its place in the window.
	 */
	static void draw(Graphics2D graphics, View view, LiveView app) {
		// isShown is false when the view or any ancestor is not visible, so a hidden group's whole
		// subtree is skipped.
		if (!view.isShown())
			return;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (view instanceof GLPanel) {
			// Channel mode 1 splits the panel into a 2x2 grid; any other mode gives one cell that
			// fills it. For example, a 640x480 panel in mode 1 gives 320x240 cells, and cell 3 is
			// drawn at an offset of (320, 240).
			int cells = (app.client.channelMode() == 1) ? 2 : 1;
			int w = view.getWidth() / cells, h = view.getHeight() / cells;
			for (int cell = 0; cell < cells * cells; cell++) {
				android.graphics.Bitmap picture = app.render.m_cells[cell];
				// A cell that has no picture yet leaves its area unpainted.
				if (picture == null)
					continue;
				BufferedImage image = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
				int[] pixels = new int[picture.getWidth() * picture.getHeight()];
				// getPixels yields ARGB ints in rows whose stride is the width, which is the same
				// layout setRGB takes, so the array passes straight across.
				picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
				image.setRGB(0, 0, picture.getWidth(), picture.getHeight(), pixels, 0, picture.getWidth());
				// cell % 2 picks the column and cell / 2 the row, so cells 0 to 3 fill the grid
				// left to right, then top to bottom.
				graphics.drawImage(image, at[0] + (cell % 2) * w, at[1] + (cell / 2) * h, w, h, null);
			}
		} else if (view instanceof TextView) {
			graphics.setColor(Color.WHITE);
			// The text baseline sits 6 px above the view's bottom and 4 px in from its left edge.
			graphics.drawString(((TextView) view).getText().toString(), at[0] + 4, at[1] + view.getHeight() - 6);
		} else if (view instanceof ViewGroup) {
			// Only groups that are not GLPanels are walked, so any children of the video panel are
			// never drawn.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				draw(graphics, ((ViewGroup) view).getChildAt(i), app);
		}
	}
}
