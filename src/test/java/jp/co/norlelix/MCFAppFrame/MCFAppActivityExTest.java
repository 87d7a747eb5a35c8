/*
 * Drives MCFAppActivityEx under Robolectric, checking its launch setup and the string-keyed system
 * calls that the engine makes through MCFAppActivity.LocalSystemCall. Each call returns an int
 * status. Calls whose outcome arrives later leave a string that is read back with
 * LocalSystemCallResult. Store, push and activity-start effects are seen through Robolectric
 * shadows and IabHelper's static sell switch. Posted work runs only when the main looper is idled,
 * so assertions depend on where idle() is called.
 */
package jp.co.norlelix.MCFAppFrame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

import jp.co.norlelix.MCFAppFrame.util.IabHelper;

import jp.karinto.otomeken.R;

@RunWith(RobolectricTestRunner.class)
public class MCFAppActivityExTest {
	/**
	 * Kept so a test can drive the same activity through later lifecycle steps after setup.
	 */
	private ActivityController<MCFAppActivityEx> controller;
	private MCFAppActivityEx activity;

	@Before
	public void launch() {
		// setup() runs create, start and resume, so every test begins with a resumed activity.
		controller = Robolectric.buildActivity(MCFAppActivityEx.class).setup();
		activity = controller.get();
	}

	@Test
	public void launchHostsTheGlViewOpensTheChannelAndAsksForStorage() {
		// The content view's first child is the frame layout the activity builds, and the GL view
		// is that layout's first, bottom-most child.
		FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof MCFAppViewEx);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		NotificationChannel channel = activity.getSystemService(NotificationManager.class)
				.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
		assertEquals(activity.getString(R.string.default_notification_channel_name), channel.getName());
		// The request uses code 1 and asks for read and then write storage, in that order.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Walks the rest of the lifecycle, including a restart, to destroy; the test passes only
		// if none of these callbacks throws.
		controller.pause().stop().restart().resume().pause().stop().destroy();
	}

	@After
	public void storeStopsSelling() {
		// The sell switch is static and outlives the activity, so it is turned off after each
		// test; otherwise a test that enables it would change the purchase results of later tests.
		IabHelper.setStoreSells(false);
	}

	/**
	 * Shorthand for the engine's entry point: t names the call, p1 and p2 are its int and string
	 * arguments, and the int status comes back.
	 */
	private static int call(String t, int p1, String p2) {
		return MCFAppActivity.LocalSystemCall(t, p1, p2);
	}

	/**
	 * Runs the tasks posted to the main looper; results delivered through posted work are visible
	 * only after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void systemCallsAnswerFromTheDevice() {
		assertEquals(1, call("IsAppInstalled", 0, activity.getPackageName()));
		assertEquals(0, call("IsAppInstalled", 0, "no.such.app"));

		assertEquals(1, call("OpenUrlScheme", 0, "otomeken://open"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("otomeken://open"), view.getData());

		// The string is split on commas into address, subject and body, and the body keeps its own
		// comma; the body's placeholders become brand and model, and OS release and API level.
		assertEquals(1, call("SendToSupportMail", 0, "help@example.com,Help,@@@MODEL_NUMBER@@@, @@@OS_TYPE@@@"));
		// The started intent carries the mail intent as its EXTRA_INTENT extra rather than being
		// the mail intent itself.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("help@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Build.BRAND + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + " / API "
				+ Build.VERSION.SDK_INT, mail.getStringExtra(Intent.EXTRA_TEXT));

		// An argument of 1 asks for sensor landscape and 0 for fixed landscape; both report 1.
		assertEquals(1, call("ScreenOrientation", 1, ""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(1, call("ScreenOrientation", 0, ""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		assertEquals(1, call("IsNetworkConnected", 0, ""));
		// With no active network the check reports 0.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, call("IsNetworkConnected", 0, ""));

		// Unknown names give -1 and an empty result string.
		assertEquals(-1, call("NoSuchCall", 0, ""));
		assertEquals("", MCFAppActivity.LocalSystemCallResult("NoSuchCall", 0, ""));
		// With checkActivities on, Robolectric fails any start that no activity resolves; the call
		// then reports 0 instead of failing the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(0, call("OpenUrlScheme", 0, "otomeken://open"));
	}

	/**
	 * Starts a purchase with "sku,user" and returns the screen started for result. While that
	 * screen is open, Exec reports 0.
	 */
	private IntentForResult purchase() {
		assertEquals(1, call("InAppItemPurchase", 51, "jp.karinto.otomeken.item_51,user1"));
		assertEquals(0, call("InAppItemPurchaseExec", 0, ""));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void purchaseIsConsumedWhenTheStoreSells() {
		IabHelper.setStoreSells(true);
		IntentForResult screen = purchase();
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
		// Once the screen answers OK, Exec reports 1.
		assertEquals(1, call("InAppItemPurchaseExec", 0, ""));
		// The result is code, message and purchase JSON; the split stops at three parts because
		// the JSON holds commas of its own.
		String[] result = MCFAppActivity.LocalSystemCallResult("InAppItemPurchase", 0, "").split(",", 3);
		assertEquals("0", result[0]);
		assertTrue(result[2].contains("\"productId\":\"jp.karinto.otomeken.item_51\""));
		// The consume runs as posted work; after it runs, Exec moves from 1 to 2.
		idle();
		assertEquals(2, call("InAppItemPurchaseExec", 0, ""));
	}

	@Test
	public void unpaidBusyAndLeftOverPurchases() {
		IntentForResult screen = purchase();
		// A second purchase while the first screen is still open is refused with 0, and Exec then
		// reports -2.
		assertEquals(0, call("InAppItemPurchase", 52, "jp.karinto.otomeken.item_52,user1"));
		assertEquals(-2, call("InAppItemPurchaseExec", 0, ""));
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
		// The store doesn't sell here, so even an OK answer ends with -1 and a result of code 4
		// with an empty JSON object.
		assertEquals(-1, call("InAppItemPurchaseExec", 0, ""));
		assertEquals("4,Item unavailable.,{}", MCFAppActivity.LocalSystemCallResult("InAppItemPurchase", 0, ""));

		// Bought, but the app is gone before the consume reaches the store: the next launch consumes it.
		IabHelper.setStoreSells(true);
		shadowOf(activity).receiveResult(purchase().intent, Activity.RESULT_OK, new Intent());
		// Destroyed before idle(), so this activity's posted consume never runs.
		activity.onDestroy();
		idle();
		// A separate helper reads the store's inventory directly and shows the item is still
		// owned.
		IabHelper store = new IabHelper(activity, "");
		store.startSetup(r -> { });
		assertTrue(store.queryInventory(false, null).getPurchase("jp.karinto.otomeken.item_51") != null);
		// A fresh launch consumes the left-over item once its posted work runs.
		Robolectric.buildActivity(MCFAppActivityEx.class).setup();
		idle();
		assertNull(store.queryInventory(false, null).getPurchase("jp.karinto.otomeken.item_51"));
	}

	@Test
	public void pushTopicsAndToken() {
		FirebaseMessaging messaging = FirebaseMessaging.getInstance();
		// Mode 2 subscribes to the topic; the result stays empty until posted work runs, and after
		// that it is non-empty.
		assertEquals(1, call("PushNotification", 2, "news"));
		assertEquals("", MCFAppActivity.LocalSystemCallResult("PushNotification", 0, ""));
		idle();
		assertFalse(MCFAppActivity.LocalSystemCallResult("PushNotification", 0, "").isEmpty());
		assertTrue(messaging.getSubscribedTopics().contains("news"));
		// Mode 1 also subscribes, adding a second topic.
		assertEquals(1, call("PushNotification", 1, "sale"));
		assertTrue(messaging.getSubscribedTopics().containsAll(Arrays.asList("news", "sale")));
		// Mode 0 unsubscribes and leaves an empty result, so only "sale" remains.
		assertEquals(1, call("PushNotification", 0, "news"));
		assertEquals("", MCFAppActivity.LocalSystemCallResult("PushNotification", 0, ""));
		assertEquals(Arrays.asList("sale"), Arrays.asList(messaging.getSubscribedTopics().toArray()));
	}
}
