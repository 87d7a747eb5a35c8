/*
 * Robolectric tests that drive an activity through its touch, key and gamepad handlers, then step
 * the static frame update and read the sensor's fields and pushed int array. Each event is handed
 * to the activity first, and frame() is then called so the sensor's edge fields (on, off, move)
 * can be checked. The test asserts that edge bits last a single frame.
 */
package jp.co.norlelix.MCFAppFrame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MCFSensorTest {
	/**
	 * Key bit masks as the sensor's key fields report them; the pad test also expects the unnamed
	 * bit 1 << 3 when hat X is 1.
	 */
	private static final int A = 1 << 4, B = 1 << 5, L2 = 1 << 11, R2 = 1 << 14, BACK = 1 << 16, LEFT = 1 << 2, UP = 1;
	private MCFAppActivityEx activity;
	private MCFSensor sensor;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MCFAppActivityEx.class).setup().get();
		// The sensor is read from the static field only after setup() has run the activity's
		// lifecycle.
		sensor = MCFAppActivity.mSensor;
	}

	/** Pointers given as {id, x, y}; the action's pointer index is that of the pointer that acts. */
	private void touch(int action, int index, int[]... pointers) {
		PointerProperties[] props = new PointerProperties[pointers.length];
		PointerCoords[] coords = new PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			props[i] = new PointerProperties();
			props[i].id = pointers[i][0];
			coords[i] = new PointerCoords();
			coords[i].x = pointers[i][1];
			coords[i].y = pointers[i][2];
		}
		activity.onTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				pointers.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private static void frame() {
		MCFAppActivity.onFrameUpdate();
	}

	@Test
	public void touchesFillSlotsRelativeToTheView() {
		// The view origin is (10, 20), so a touch at (110, 220) is expected to land at (100, 200).
		sensor.setPosXY(10, 20);
		touch(MotionEvent.ACTION_DOWN, 0, new int[] {7, 110, 220});
		frame();
		assertEquals(1, sensor.touch_on_b);
		assertEquals(1, sensor.touch_count);
		touch(MotionEvent.ACTION_MOVE, 0, new int[] {7, 130, 240});
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {7, 130, 240}, new int[] {9, 310, 420});
		frame();
		int[] pushed = sensor.getIntArray();
		assertEquals(2, sensor.touch_on_b);
		assertEquals(1, sensor.touch_move_b);
		assertEquals(2, sensor.touch_count);
		// Down positions minus the origin: id 7 gives 110-10=100 and 220-20=200, and id 9 gives
		// 310-10=300 and 420-20=400.
		assertArrayEquals(new int[] {100, 300, 200, 400}, new int[] {pushed[15], pushed[16], pushed[19], pushed[20]});
		// Latest positions after the move: id 7 at (130, 240) gives 120 and 220, and id 9 is
		// unchanged at 300 and 400.
		assertArrayEquals(new int[] {120, 300, 220, 400}, new int[] {pushed[23], pushed[24], pushed[27], pushed[28]});
		// Lifting index 0 frees id 7's slot (off bit 1), so id 9's slot (bit 2) is the only one
		// still down.
		touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] {7, 130, 240}, new int[] {9, 310, 420});
		frame();
		assertEquals(1, sensor.touch_off_b);
		assertEquals(2, sensor.touch_now_b);
		touch(MotionEvent.ACTION_UP, 0, new int[] {9, 315, 420});
		frame();
		assertEquals(2, sensor.touch_off_b);
		assertEquals(1, sensor.touch_last_ptr);
		assertEquals(0, sensor.touch_now_b);
		// All four slots are expected to go back to id -1 once no finger is down.
		assertArrayEquals(new int[] {-1, -1, -1, -1}, sensor.touch_id);

		// A cancelled gesture lets go of every finger, not only the first.
		touch(MotionEvent.ACTION_DOWN, 0, new int[] {3, 10, 20});
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {3, 10, 20}, new int[] {4, 50, 60});
		touch(MotionEvent.ACTION_CANCEL, 0, new int[] {3, 10, 20}, new int[] {4, 50, 60});
		frame();
		assertEquals(0, sensor.touch_now_b);
		assertArrayEquals(new int[] {-1, -1, -1, -1}, sensor.touch_id);
	}

	/**
	 * Builds a key event with a repeat count of zero and the given meta state.
	 */
	private KeyEvent key(int action, int code, int meta) {
		return new KeyEvent(0, 0, action, code, 0, meta);
	}

	@Test
	public void keysHaveEdgesAndBackGoesHomeUnlessCaptured() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
		frame();
		assertEquals(A, sensor.key_on_b);
		frame();
		// The on edge is cleared on the next frame even though A is still held.
		assertEquals(0, sensor.key_on_b);
		activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0));
		frame();
		assertEquals(A, sensor.key_off_b);

		// Without capture, back sends the task to the back and sets no key bit; with Alt held,
		// back is expected to set B instead.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertEquals(0, sensor.key_now_b);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON));
		assertEquals(B, sensor.key_now_b);
	}

	@Test
	public void capturedBackIsAKeyThatLetsGoAfterThreeFrames() {
		MCFAppActivity.BackButtonAppCapture(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		frame();
		assertEquals(BACK, sensor.key_on_b);
		// Back has no real up event here, so the test expects the key to stay down for three
		// frames and report its off edge on the fourth.
		frame();
		frame();
		assertEquals(0, sensor.key_now_b);
		frame();
		assertEquals(BACK, sensor.key_off_b);
	}

	@Test
	public void padAxesSetSticksTriggersAndHats() {
		PointerProperties props = new PointerProperties();
		PointerCoords coords = new PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_Y, 0.05f);
		coords.setAxisValue(MotionEvent.AXIS_RZ, -0.25f);
		coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.25f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
		assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new PointerProperties[] {props}, new PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)));
		int[] pushed = sensor.getIntArray();
		// Expected slots 31 to 36 are X, Y, Z, RZ and the two triggers, at 4096 per 1.0: 0.5 gives
		// 2048, -0.25 gives -1024, 0.25 gives 1024, while Y at 0.05 and the unset Z are expected
		// to give 0.
		assertArrayEquals(new int[] {2048, 0, 0, -1024, 2048, 1024}, Arrays.copyOfRange(pushed, 31, 37));
		// L2 at 0.5 is expected to press, R2 at 0.25 is not, and hat values of -1 press LEFT and
		// UP.
		assertEquals(L2 | LEFT | UP, sensor.key_now_b);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 0f);
		coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0f);
		coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.9f);
		activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new PointerProperties[] {props}, new PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
		// With hat X at 1, hat Y at 0, L2 at 0 and R2 at 0.9, the LEFT, UP and L2 bits are
		// expected to be released.
		assertEquals(R2 | (1 << 3), sensor.key_now_b);
	}
}
