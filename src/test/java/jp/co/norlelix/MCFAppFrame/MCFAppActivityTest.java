/*
 * Exercises MCFAppActivity's static entry points, which the engine uses for device data, storage
 * paths, fonts, web and video views, dialogs, media, speech and window control. Each test first
 * launches a resumed MCFAppActivityEx, since the static methods act on that activity and its frame
 * layout. It also clears any activity starts made during launch, so later start checks see only
 * their own. Effects are read through Robolectric shadows; dialogs, seeks and other posted results
 * appear only after the main looper is idled.
 */
package jp.co.norlelix.MCFAppFrame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.work.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MCFAppActivityTest {
	private MCFAppActivityEx activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MCFAppActivityEx.class).setup().get();
		shadowOf(activity).clearNextStartedActivities();
	}

	@Test
	public void deviceAndAppInfo() {
		// Max memory comes straight from the Java runtime; the free and total pairs are only
		// checked for order, because their values depend on the host.
		assertEquals(Runtime.getRuntime().maxMemory(), MCFAppActivity.DeviceMaxMemory());
		assertTrue(MCFAppActivity.DeviceFreeMemory() <= MCFAppActivity.DeviceTotalMemory());
		assertTrue(MCFAppActivity.NativeFreeMemory() <= MCFAppActivity.NativeTotalMemory());
		assertEquals("1.0", MCFAppActivity.GetAppVersionName());
		assertEquals(1, MCFAppActivity.GetAppVersionCode());
		ShadowBuild.setModel("Otome 1");
		assertEquals("Otome 1", MCFAppActivity.GetDeviceName());
		assertEquals(Build.SERIAL, MCFAppActivity.GetDeviceId());
		// Only the locale's language code is returned: JAPAN gives "ja", without the country.
		Locale.setDefault(Locale.ENGLISH);
		assertEquals("en", MCFAppActivity.GetDeviceLanguage());
		Locale.setDefault(Locale.JAPAN);
		assertEquals("ja", MCFAppActivity.GetDeviceLanguage());

		assertFalse(MCFAppActivity.IsDeviceAndroidTV());
		// TV detection follows the UI mode type that UiModeManager reports.
		shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(MCFAppActivity.IsDeviceAndroidTV());

		// Each row pairs a battery status with the AC result expected for it: charging and full
		// count as connected, discharging does not.
		int[][] statuses = {{BatteryManager.BATTERY_STATUS_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_FULL, 1},
				{BatteryManager.BATTERY_STATUS_DISCHARGING, 0}};
		for (int[] status : statuses) {
			// Sent sticky so the battery reads pick it up; level 45 over scale 100 gives 0.45 for
			// every status.
			activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
					.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status[0]));
			assertEquals(0.45f, MCFAppActivity.BatteryLevel(), 1e-6f);
			assertEquals(status[1] == 1, MCFAppActivity.BatteryIsACConnect());
		}
	}

	@Test
	public void directoriesAndMediaScan() {
		assertEquals(activity.getCacheDir().getAbsolutePath(), MCFAppActivity.GetTmpDirectory());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath(),
				MCFAppActivity.GetDocumentDirectory());
		// The external temp dir depends on storage state: mounted gives the external cache dir,
		// unmounted gives an empty string.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(activity.getExternalCacheDir().getAbsolutePath(), MCFAppActivity.GetExtTmpDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", MCFAppActivity.GetExtTmpDirectory());
		MCFAppActivity.MediaScannerConnection_scanFile("/sdcard/Music/voice.aac");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Music/voice.aac"));
	}

	@Test
	public void fontsMeasureAndDrawClippedText() {
		// Widths grow with text length for the same first two arguments.
		int hello = MCFAppActivity.FontWidth(0, 32, "Hello");
		assertTrue(hello > MCFAppActivity.FontWidth(0, 32, "Hi") && MCFAppActivity.FontWidth(0, 32, "Hi") > 0);
		int height = MCFAppActivity.FontHeight(0, 32, "Hello");
		// Height at size 32 is at least 32 and below 64.
		assertTrue(height >= 32 && height < 64);

		// blank is an arbitrary fill value, so that untouched pixels can be told apart from drawn
		// ones.
		int w = 200, h = 60, x = 10, y = 5, blank = 0x12345678;
		int[] image = new int[w * h];
		Arrays.fill(image, blank);
		// Draws at (10,5) with colour 255,128,0 and alpha 255 into a 200x60 image stored row by
		// row, at index row*w+col.
		MCFAppActivity.FontDrawStringToImage(image, w, h, 0, 32, x, y, 255, 128, 0, 255, "Hello");
		int covered = 0;
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++) {
				int pixel = image[row * w + col];
				// The allowed box runs from x to x+width inclusive and from y through height rows;
				// anything outside it must keep the fill value.
				boolean inBox = col >= x && col <= x + hello && row >= y && row < y + height;
				if (!inBox)
					assertEquals(blank, pixel);
				else if (pixel != blank) {
					// Drawn pixels carry the requested colour 0xFF8000 in their low 24 bits,
					// whatever coverage sits in the top byte.
					assertEquals(0xFF8000, pixel & 0xFFFFFF);
					// Counts pixels with non-zero alpha; more than 20 shows the text was really
					// drawn.
					if ((pixel >>> 24) > 0) covered++;
				}
			}
		assertTrue(covered > 20);

		// Near the right and bottom edges the text is cut there, not wrapped into the next row.
		Arrays.fill(image, blank);
		// Starting 20 columns from the right and 10 rows from the bottom, the text runs past both
		// edges.
		MCFAppActivity.FontDrawStringToImage(image, w, h, 0, 32, w - 20, h - 10, 255, 255, 255, 255, "Hello");
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				if (col < w - 20 || row < h - 10)
					assertEquals(blank, image[row * w + col]);
		// The very last pixel is drawn, so the text reaches the bottom-right corner before it is
		// cut.
		assertTrue(image[w * h - 1] != blank);
	}

	@Test
	public void browserAndWebViews() {
		MCFAppActivity.LaunchBrowser("https://example.com/");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://example.com/", browse.getDataString());
		// Makes Robolectric fail any start that no activity can take, which the next call must
		// survive.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MCFAppActivity.LaunchBrowser("otomeken://nothing");	// no app handles it: nothing starts, nothing crashes
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Slot 3 at 10,20 with size 300x200, applied as the frame layout's margins and size.
		MCFAppActivity.WebViewCreate(3, 10, 20, 300, 200);
		assertTrue(MCFAppActivity.WebViewIsCreate(3));
		WebView web = MCFAppActivity._webView[3];
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
		assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
		// Added after the GL view, so it is drawn above it.
		assertTrue(MCFAppActivity.frameLayout.indexOfChild(web) > MCFAppActivity.frameLayout.indexOfChild(MCFAppActivity.mView));
		MCFAppActivity.WebViewConnectRequest(3, "https://example.com/news");
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
		// The client returns false, so followed links load inside the same web view.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next"));
		MCFAppActivity.WebViewDelete(3);
		assertFalse(MCFAppActivity.WebViewIsCreate(3));
		assertEquals(-1, MCFAppActivity.frameLayout.indexOfChild(web));
	}

	@Test
	public void videoVolumeCurveAndPlayback() {
		// Expected values at five points: 0 gives 0; 100 gives 100/319*0.2, about 0.063; 160 gives
		// (160/319-0.5)*2+0.1, about 0.103; 319 gives 1, and 400 is capped at 1.
		int[] volumes = {0, 100, 160, 319, 400};
		float[] expected = {0f, 100 / 319f * 0.2f, (160 / 319f - 0.5f) * 2 + 0.1f, 1f, 1f};
		for (int i = 0; i < volumes.length; i++) {
			// Slot 1 is recreated each time; the last call, with 400, leaves the stored volume at
			// 1.
			MCFAppActivity.VideoViewCreate(1, 0, 0, 320, 240, volumes[i]);
			assertEquals(expected[i], MCFAppActivity._videoVolume, 1e-6f);
		}
		assertEquals(1, MCFAppActivity.VideoViewStatus(1));
		// While a video view exists, the GL view's left margin is set to its width minus one.
		FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) MCFAppActivity.mView.getLayoutParams();
		assertEquals(MCFAppActivity.mView.getWidth() - 1, moved.leftMargin);

		// Mode 0 plays the string as a URI and mode 1 as a file path.
		MCFAppActivity.VideoViewPlayRequest(1, "https://example.com/op.mp4", 0);
		ShadowVideoView video = shadowOf(MCFAppActivity._videoView[1]);
		assertEquals("https://example.com/op.mp4", video.getVideoURIString());
		MCFAppActivity.VideoViewPlayRequest(1, "/sdcard/op.mp4", 1);
		assertEquals("/sdcard/op.mp4", video.getVideoPath());
		MediaPlayer player = new MediaPlayer();
		// Preparing sets status 2, applies the stored volume 1 to the player and starts playback.
		video.getOnPreparedListener().onPrepared(player);
		assertEquals(2, MCFAppActivity.VideoViewStatus(1));
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(player);
		assertEquals(3, MCFAppActivity.VideoViewStatus(1));
		// Deleting resets the status to 0, restores the GL view's margin and removes the video
		// view from the layout.
		MCFAppActivity.VideoViewDelete(1);
		assertEquals(0, MCFAppActivity.VideoViewStatus(1));
		assertEquals(0, ((FrameLayout.LayoutParams) MCFAppActivity.mView.getLayoutParams()).leftMargin);
		assertEquals(-1, MCFAppActivity.frameLayout.indexOfChild(MCFAppActivity._videoView[1]));
	}

	/**
	 * Opens a dialog with the given type and button count, a title, a message derived from it and
	 * the text "default". It then runs posted work so the dialog shows, and checks that the dialog
	 * is up and unanswered (-1).
	 */
	private static AlertDialog dialog(int type, int buttons, String title) {
		assertEquals(1, MCFAppActivity.ViewDialog(type, buttons, title, title + " message", "default"));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals(title, shadow.getTitle().toString());
		assertEquals(title + " message", shadow.getMessage().toString());
		assertTrue(dialog.isShowing() && MCFAppActivity.IsViewDialog());
		assertEquals(-1, MCFAppActivity.DialogIsDone());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * A full back press, key down then up.
	 */
	private static void back(AlertDialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsAnswerByButton() {
		// With two buttons, neutral answers 1 and negative answers 0.
		click(dialog(0, 2, "Two"), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, MCFAppActivity.DialogIsDone());
		click(dialog(0, 2, "Again"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, MCFAppActivity.DialogIsDone());
		AlertDialog one = dialog(0, 1, "One");
		// With one button the negative button is hidden, and back answers 0.
		assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		back(one);
		assertEquals(0, MCFAppActivity.DialogIsDone());

		// With no buttons, back is ignored and the dialog stays up; only CloseDialog takes it
		// down, which leaves the answer at -1.
		AlertDialog none = dialog(0, 0, "Wait");
		back(none);
		assertTrue(none.isShowing());
		MCFAppActivity.CloseDialog();
		assertFalse(none.isShowing() || MCFAppActivity.IsViewDialog());
		assertEquals(-1, MCFAppActivity.DialogIsDone());
		// A later dialog still answers normally after a forced close.
		click(dialog(0, 1, "After"), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, MCFAppActivity.DialogIsDone());

		// Type 1 adds a text field filled with the default text; the neutral answer hands back the
		// typed text.
		AlertDialog input = dialog(1, 1, "Name");
		EditText field = (EditText) shadowOf(input).getView();
		assertEquals("default", field.getText().toString());
		field.setText("Karin");
		click(input, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, MCFAppActivity.DialogIsDone());
		assertEquals("Karin", MCFAppActivity.DialogGetString());
		input = dialog(1, 1, "Again");
		((EditText) shadowOf(input).getView()).setText("half");
		// Cancelling answers 0, and the string read back is the default, not the half-typed text.
		click(input, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, MCFAppActivity.DialogIsDone());
		assertEquals("default", MCFAppActivity.DialogGetString());
	}

	@Test
	public void clipboardMicAndPlayer() throws IOException {
		MCFAppActivity.ClipboardSetText("otome");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("otome", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		String voice = new File(activity.getCacheDir(), "voice.aac").getPath();
		// Codec values 0 and 2 both record; start and stop each return 1, and IsMicRec follows
		// them.
		for (int codec : new int[] {0, 2}) {
			assertEquals(1, MCFAppActivity.MicRecStart(codec, voice));
			assertTrue(MCFAppActivity.IsMicRec());
			assertEquals(1, MCFAppActivity.MicRecStop());
			assertFalse(MCFAppActivity.IsMicRec());
		}
		// The recorded file is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(voice));
		// A null path gives 0 and starts no recording.
		assertEquals(0, MCFAppActivity.MicRecStart(0, null));
		assertFalse(MCFAppActivity.IsMicRec());

		// Setting this data source throws, so Play reports 0.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.ogg"), new IOException("missing"));
		assertEquals(0, MCFAppActivity.OSMediaPlayer_Play("/sdcard/missing.ogg"));
		// A 5000 ms track with no preparation delay plays and reports 1.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/bgm.ogg"), new MediaInfo(5000, 0));
		assertEquals(1, MCFAppActivity.OSMediaPlayer_Play("/sdcard/bgm.ogg"));
		assertTrue(MCFAppActivity.OSMediaPlayer_IsPlay(0));
		// The seek lands only after posted work runs, so the cursor reads 1500 after idle().
		MCFAppActivity.OSMediaPlayer_SetCursor(0, 1500);
		idle();
		assertEquals(1500, MCFAppActivity.OSMediaPlayer_GetCursor(0));
		MCFAppActivity.OSMediaPlayer_Pause(0);
		assertFalse(MCFAppActivity.OSMediaPlayer_IsPlay(0));
		// Stopping rewinds the cursor to 0.
		MCFAppActivity.OSMediaPlayer_Stop(0);
		assertEquals(0, MCFAppActivity.OSMediaPlayer_GetCursor(0));
	}

	@Test
	public void speechRecognition() {
		// Index 0 sends no language and asks for the free-form model; indexes 1 and 2 set "en" and
		// "ja_JP" with no model extra.
		String[] languages = {null, "en", "ja_JP"};
		for (int language = 0; language < 3; language++) {
			MCFAppActivity.SpeechStart(language, false);
			Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
			assertEquals(languages[language], intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
			assertEquals(language == 0 ? RecognizerIntent.LANGUAGE_MODEL_FREE_FORM : null,
					intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		}
		// Status 1 while listening; results move it to 2 and can be read by count and by index.
		assertEquals(1, MCFAppActivity.SpeechStat());
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("konnichiwa", "konbanwa")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		assertEquals(2, MCFAppActivity.SpeechStat());
		assertEquals(2, MCFAppActivity.SpeechResultNum());
		assertEquals("konbanwa", MCFAppActivity.SpeechResultString(1));

		MCFAppActivity.SpeechStart(2, false);
		// An error also ends in status 2, with no results.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(2, MCFAppActivity.SpeechStat());
		assertEquals(0, MCFAppActivity.SpeechResultNum());
		MCFAppActivity.SpeechSetStat(0);
		assertEquals(0, MCFAppActivity.SpeechStat());
	}

	@Test
	public void screenAppAndWorker() {
		// Disabling sleep sets the keep-screen-on flag, and enabling it clears the flag again.
		MCFAppActivity.SetSleepEnable(false);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		MCFAppActivity.SetSleepEnable(true);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View decor = activity.getWindow().getDecorView();
		// Cleared first, so the check shows that regaining focus re-applies immersive sticky mode.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// ApplicationExit moves the task to the back.
		MCFAppActivity.ApplicationExit();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertEquals(Worker.WorkerResult.SUCCESS, new MCFWorker(activity).doWork());
	}
}
