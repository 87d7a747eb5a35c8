/*
 * Drives the GL view's renderer by hand, with no GL thread, through a proxy GL10 whose only active
 * call fills glReadPixels' buffer with a known two-colour frame. Tests check that surface changes
 * and frames reach the sensor state. They also check that a screenshot requested through
 * SaveScreenShot or RequestSaveScreenShot is taken on a later frame, written as an upright PNG
 * with the logo, scanned and shared. One test overlaps a request with a running capture to show
 * the request is not lost.
 */
package jp.co.norlelix.MCFAppFrame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MCFAppViewExTest {
	/**
	 * A 40x20 surface; the proxy and the image checks below assume this size.
	 */
	private static final int W = 40, H = 20;
	private MCFAppActivityEx activity;
	private GLSurfaceView.Renderer renderer;

	/** A GL whose frame buffer reads as RGBA bytes: red in the bottom row, blue elsewhere. */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				// args[6] is glReadPixels' pixel buffer, and its first W ints form GL's first row.
				if (method.getName().equals("glReadPixels")) {
					IntBuffer pixels = (IntBuffer) args[6];
					for (int i = 0; i < W * H; i++)
						pixels.put(i, i < W ? 0xFF0000FF : 0xFFFF0000);
				}
				// Every other GL call does nothing.
				return null;
			});

	@Before
	public void launch() throws Exception {
		activity = Robolectric.buildActivity(MCFAppActivityEx.class).setup().get();
		// GLSurfaceView keeps its renderer in a private field; reading it lets the tests call
		// onSurfaceChanged and onDrawFrame directly.
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(MCFAppActivity.mView);
		// The scanner shadow's path list is static, so it is cleared to keep earlier tests' scans
		// out.
		ShadowMediaScannerConnection.reset();
		shadowOf(activity).clearNextStartedActivities();
	}

	@Test
	public void surfaceChangeAndFramesReachTheEngineAndTheSensor() {
		// A surface change sets the sensor's range to the surface size and its touch offset to the
		// view's position in the window.
		renderer.onSurfaceChanged(gl, W, H);
		int[] loc = new int[2];
		MCFAppActivity.mView.getLocationInWindow(loc);
		assertEquals(W, MCFAppActivity.mSensor.getMaxX());
		assertEquals(H, MCFAppActivity.mSensor.getMaxY());
		assertArrayEquals(loc, new int[] {MCFAppActivity.mSensor.touch_offset_x, MCFAppActivity.mSensor.touch_offset_y});
		// A frame pushes the sensor array: 37 values, with width and height at indexes 13 and 14.
		renderer.onDrawFrame(gl);
		int[] pushed = MCFAppActivity.mSensor.sensorArray;
		assertEquals(37, pushed.length);
		assertEquals(4, pushed[4]);
		assertEquals(W, pushed[13]);
		assertEquals(H, pushed[14]);
	}

	private File[] pictures() {
		// listFiles gives null when the folder is missing, which is treated as no pictures.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void screenshotIsSavedUprightWithTheLogoThenShared() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		renderer.onSurfaceChanged(gl, W, H);
		// The argument is a file prefix followed by the share message, which keeps its own comma;
		// the call returns 1 but writes nothing until frames are drawn.
		assertEquals(1, MCFAppActivity.LocalSystemCall("SaveScreenShot", 0, "shot,Cleared, #otomeken"));
		assertEquals(0, pictures().length);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);

		File[] files = pictures();
		assertEquals(1, files.length);
		// The name is the prefix plus a date and time stamp.
		assertTrue(files[0].getName(), files[0].getName().matches("shot_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
		Bitmap png = BitmapFactory.decodeStream(new FileInputStream(files[0]));
		assertEquals(0xFFFF0000, png.getPixel(0, H - 1));	// GL's bottom row, red, stays at the bottom
		assertEquals(0xFF0000FF, png.getPixel(0, 0));
		// Column W-1 holds the logo colour while column W-33 on the same row is still the frame's
		// blue, so there the logo lies within the rightmost 32 columns.
		assertEquals(0xFFFF8C00, png.getPixel(W - 1, 0));	// the maker logo at the top right
		assertEquals(0xFF0000FF, png.getPixel(W - 33, 0));

		// The saved file is scanned and then shared: the data is the post URL with the message,
		// the stream extra is the file, and exactly one activity starts.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertEquals("twitter://post?message=Cleared, #otomeken", share.getDataString());
		assertEquals(Uri.fromFile(files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noScreenshotWithoutStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Without mounted storage the request returns 0, and later frames neither save nor share
		// anything.
		assertEquals(0, MCFAppActivity.LocalSystemCall("SaveScreenShot", 0, "shot,#otomeken"));
		renderer.onSurfaceChanged(gl, W, H);
		renderer.onDrawFrame(gl);
		assertEquals(0, pictures().length);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A file that can't be written is neither scanned nor shared.
		((MCFAppViewEx) MCFAppActivity.mView).RequestSaveScreenShot(
				new File(activity.getCacheDir(), "missing/shot.png").getPath(), "#otomeken", null, activity);
		renderer.onDrawFrame(gl);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aRequestMadeDuringACaptureIsTakenOnTheNextFrame() throws Exception {
		renderer.onSurfaceChanged(gl, W, H);
		MCFAppViewEx view = (MCFAppViewEx) MCFAppActivity.mView;
		File first = new File(activity.getCacheDir(), "first.png"), second = new File(activity.getCacheDir(), "second.png");
		// Another thread asks for a second shot while the GL thread reads the first one's pixels.
		Thread request = new Thread(() -> view.RequestSaveScreenShot(second.getPath(), "#second", null, activity));
		// Each call on this GL starts the competing request and waits up to 200 ms, so the request
		// runs while the capture is under way; the bounded wait lets the test go on if the request
		// waits for the capture.
		GL10 capturing = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					request.start();
					request.join(200);
					return method.invoke(gl, args);
				});
		view.RequestSaveScreenShot(first.getPath(), "#first", null, activity);
		renderer.onDrawFrame(capturing);
		// Waits for the request to finish before the next frame.
		request.join();
		assertEquals("twitter://post?message=#first", shadowOf(activity).getNextStartedActivity().getDataString());
		// The request made during the capture is taken on this next frame, not dropped.
		renderer.onDrawFrame(gl);
		assertTrue(first.exists() && second.exists());
		assertEquals("twitter://post?message=#second", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
