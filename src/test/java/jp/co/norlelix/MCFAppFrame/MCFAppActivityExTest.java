package jp.co.norlelix.MCFAppFrame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import jp.karinto.otomeken.R;

@RunWith(RobolectricTestRunner.class)
public class MCFAppActivityExTest {
	private ActivityController<MCFAppActivityEx> controller;
	private MCFAppActivityEx activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MCFAppActivityEx.class).setup();
		activity = controller.get();
	}

	@Test
	public void launchHostsTheGlViewOpensTheChannelAndAsksForStorage() {
		FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof MCFAppViewEx);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		NotificationChannel channel = activity.getSystemService(NotificationManager.class)
				.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
		assertEquals(activity.getString(R.string.default_notification_channel_name), channel.getName());
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		controller.pause().stop().restart().start().resume().pause().stop().destroy();
	}
}
