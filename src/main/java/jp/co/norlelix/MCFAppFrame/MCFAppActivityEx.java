/*
 * Hosts the app's custom view and answers string-named commands from the base activity's native
 * side: onLocalSystemCall returns an int, and onLocalSystemCallResult returns a string the earlier
 * call left in a static field. onCreate requests missing storage permissions, starts in-app
 * billing setup and consumes purchases left over from an earlier run, then initialises Firebase
 * and a notification channel. A purchase runs asynchronously: InAppItemPurchase starts the flow,
 * the listener writes mIapExecStatus and mResultSignature, and callers poll
 * "InAppItemPurchaseExec" and then read the signature string. Screenshots go through mViewEx,
 * which receives this activity as its callback, and callbackMethod then scans and shares the saved
 * file.
 */
package jp.co.norlelix.MCFAppFrame;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.norlelix.MCFAppFrame.util.IabHelper;
import jp.co.norlelix.MCFAppFrame.util.IabResult;
import jp.co.norlelix.MCFAppFrame.util.Inventory;
import jp.co.norlelix.MCFAppFrame.util.Purchase;
import jp.karinto.otomeken.R;

public class MCFAppActivityEx extends MCFAppActivity implements MCFAppViewEx.IMCFAppCallBack {
	private static final String TAG = "MCFAppActivityEx";
	/**
	 * Set only in createView; SaveScreenShot uses it, so the view must exist before that command
	 * arrives.
	 */
	private static MCFAppViewEx mViewEx = null;
	/**
	 * Created in onCreate and disposed and nulled in onDestroy; the billing listeners check for
	 * null so late callbacks after destroy return early.
	 */
	private static IabHelper mHelper = null;
	/**
	 * Seeded from the current time in seconds, cast to int, and incremented before each purchase
	 * launch, so every purchase flow gets a new request code that onActivityResult hands to
	 * mHelper.
	 */
	private static int mRequestCode = (int)(System.currentTimeMillis()/1000);
	private static final List<Integer> mItemIds = Arrays.asList(51,52,53,54,55,56,57);	// アプリ内課金のItemID一覧
	/**
	 * Each item id is appended to this prefix, so id 51 gives the SKU
	 * "jp.karinto.otomeken.item_51".
	 */
	private static final String mItemSKU = "jp.karinto.otomeken.item_";
	/**
	 * Holds "response,signature,json" after a successful purchase or "response,message,{}" after a
	 * failure; it is cleared when a purchase starts and returned for the "InAppItemPurchase"
	 * result query.
	 */
	private static String mResultSignature = "";
	private static int mIapExecStatus = -1;	// -1:Idle, 0:Purchasing, 1:Purchase-finished, 2:Consume-finished, -2:Purchasing-error
	/**
	 * Filled asynchronously by PushNotification mode 2 and cleared by modes 0 and 2, so a query
	 * made before the token task completes returns an empty string.
	 */
	private static String mResultFirebaseInstanceId = "";
	/**
	 * True after a subscribe request (modes 1 and 2) and false after an unsubscribe (mode 0).
	 */
	public static boolean mPushNotificationReceived = false;
	/**
	 * The boolean overload maps true to 1 and false to 0; the String overload throws
	 * NumberFormatException on non-numeric text.
	 */
	private static int toInt( boolean b ) { return b ? 1 : 0; }
	private static int toInt( String str ) { return Integer.parseInt(str); }
	/**
	 * Returns true when the permission is NOT yet granted, meaning it still needs to be requested.
	 */
	private boolean checkPermissionRequest(String permission) {
		boolean result = false;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if( permissionCheck != PackageManager.PERMISSION_GRANTED )
			result = true;
		return result;
	}
	/**
	 * A read-only or missing mount counts as not writable; only MEDIA_MOUNTED passes.
	 */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	protected MCFAppView createView() {
		// 自作のViewEx生成
		mViewEx = new MCFAppViewEx(getApplication(), false, 16, 1);
		return mViewEx;
	}
	public MCFAppActivityEx() {
		// All three inherited flags are set false, so every if (V), if (D) and if (I) log call in
		// this class is skipped.
		V = false;
		D = false;
		I = false;
		if (I) Log.i(TAG, "MCFAppActivityEx()");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (I) Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Check permission
		ArrayList<String> listPermissions = new ArrayList<String>();
		if( checkPermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE) )
			listPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		if( checkPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			listPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only the missing permissions are requested, together, with request code 1; when both are
		// already granted nothing is asked.
		if( listPermissions.size() > 0 )
			ActivityCompat.requestPermissions(this, listPermissions.toArray(new String[0]), 1);

		// Billing setup
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup finishes asynchronously; the listener checks mHelper because onDestroy may have
		// nulled it meanwhile.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (D) Log.d(TAG, "setup success");
				if (mHelper == null || result.isFailure()) {
					if (D) Log.d(TAG, "setup failed");
					return;
				}
				// リスタートした時にまだ消費していないアイテムがあるか確認
				if (D) Log.d(TAG, "get purchase items");
				List<String> skus = new ArrayList<String>();
				List<Purchase> purs = new ArrayList<Purchase>();
				try {
					// Turns the seven ids 51 to 57 into their SKU strings.
					for( Integer i : mItemIds )
						skus.add(mItemSKU+i.toString());
					// For each SKU the inventory is queried and any owned purchase is collected,
					// so consumable items left unconsumed after a restart are consumed and can be
					// bought again.
					for( String sku : skus ) {
						Inventory inventory = mHelper.queryInventory(true, skus);
						Purchase pr = inventory.getPurchase(sku);
						if( pr != null ) {
							if (D) Log.d(TAG, "purchased item : " + pr.toString());
							purs.add(pr);
						}
					}
					if( purs.size() > 0 )
						mHelper.consumeAsync(purs, new IabHelper.OnConsumeMultiFinishedListener() {
							@Override
							public void onConsumeMultiFinished(List<Purchase> purs, List<IabResult> results) {
								if (D) Log.d(TAG, "consume results   :" + results.toString());	// 各アイテムの消費結果
								if (D) Log.d(TAG, "consume purchases :" + purs.toString());
							}
						});
				} catch (Exception e) {
				}
			}
		});

		// Initialize the SDK before executing any other operations
		FirebaseApp.initializeApp(this);
		// Create channel to show notifications.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelId  = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_MAX));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			if (D) Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	//
	// ActivityEx method
	//
	@Override
	public void onRestart() {
		if (I) Log.i(TAG, "onRestart()");
		super.onRestart();
	}
	@Override
	protected void onStart() {
		if (I) Log.i(TAG, "onStart()");
		super.onStart();
	}
	@Override
	protected void onResume() {
		if (I) Log.i(TAG, "onResume()");
		super.onResume();
	}
	@Override
	protected void onPause() {
		if (I) Log.i(TAG, "onPause()");
		super.onPause();
	}
	@Override
	protected void onStop() {
		if (I) Log.i(TAG, "onStop()");
		super.onStop();
	}
	@Override
	public void onDestroy() {
		if (I) Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// Disposing and nulling here makes later billing callbacks stop at their null checks.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// Local SystemCall
	@Override
	public int onLocalSystemCall(String t, int p1, String p2) {
		int result = -1;
		if( V )
			Log.v(TAG, "onLocalSystemCall: " + String.format("t=[%s] p1=[%d] p2=[%s]",t,p1,p2));
		int callType = 0;
		switch( t ) {
		case "IsAppInstalled":
			callType = 0;
			break;
		case "OpenUrlScheme":
			callType = 1;
			break;
		case "SaveScreenShot":
			callType = 2;
			break;
		case "SendToSupportMail":
			callType = 3;
			break;
		case "InAppItemPurchase":
			callType = 4;
			break;
		case "InAppItemPurchaseExec":
			callType = 5;
			break;
		case "ScreenOrientation":
			callType = 6;
			break;
		case "IsNetworkConnected":
			callType = 7;
			break;
		case "PushNotification":
			callType = 8;
			break;
		default:
			callType = -1;
			break;
		}
		switch( callType ) {
			case 0:			// (p2)=PackageName
				result = toInt(IsAppInstalled(p2));
				break;
			case 1:			// (p2)=UrlScheme
				result = toInt(OpenUrlScheme(p2));
				break;
			case 2:			// (p2)=ScreenShotFileName
				result = toInt(SaveScreenShot(p2));
				break;
			case 3:			// (p2)=EmailAddr,Subject,Contents
				result = toInt(SendToSupportMail(p2));
				break;
			case 4:			// (p1)=PurchaseItemID (p2)=ItemSKU,UserId
				result = InAppItemPurchase(p1,p2);
				break;
			case 5:			// return=mIapExecStatus
				// Only reads the status and has no side effect, so callers can poll it while a
				// purchase runs.
				result = mIapExecStatus;
				break;
			case 6:			// (p1)=1:SensorLandscape,other:Landscape
				result = ScreenOrientation(p1);
				break;
			case 7:			// nothing
				result = toInt(IsNetworkConnected());
				break;
			case 8:			// (p1)=0:Disable,1:Enable,2:InstanceId+Enable (p2)=Topic-Name
				result = toInt(PushNotification(p1,p2));
				break;
		}
		return result;
	}
	// Returns of String type
	@Override
	public String onLocalSystemCallResult(String t, int p1, String p2) {
		String result = "";
		if( V )
			Log.v(TAG, "onLocalSystemCall: " + String.format("t=[%s] p1=[%d] p2=[%s]",t,p1,p2));
		int callType = 0;
		switch( t ) {
			case "InAppItemPurchase":
				callType = 0;
				break;
			case "PushNotification":
				callType = 1;
				break;
			default:
				callType = -1;
				break;
		}
		switch( callType ) {
			case 0:
				result = mResultSignature;
				break;
			case 1:
				result = mResultFirebaseInstanceId;
				break;
		}
		return result;
	}
	/**
	 * Counts a package as installed only when it has a launch intent, so packages without a
	 * launcher activity report false, as do any exceptions.
	 */
	protected boolean IsAppInstalled(String pname) {
		if (I) Log.i(TAG, "IsAppInstalled : " + pname);
		Intent launchIntent = null;
		try {
			PackageManager manager = me.getPackageManager();
			launchIntent = manager.getLaunchIntentForPackage(pname);
		} catch (Exception e) {
			launchIntent = null;
		}
		return launchIntent != null;
	}
	/**
	 * Returns true once startActivity does not throw; a URI that no app handles throws, which is
	 * caught, and the result is false.
	 */
	protected boolean OpenUrlScheme(String param) {
		if (I) Log.i(TAG, "OpenUrlScheme : " + param);
		boolean result = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(param));
			me.startActivity(intent);
			result = true;
		} catch( Exception e ) {
		}
		return result;
	}
	protected boolean SaveScreenShot(final String param) {
		// Returns true as soon as saving is requested, because the image is written later by the
		// view; false only when external storage is not mounted.
		boolean result = true;
		// With limit 2, only the first comma splits, so the hashtag may hold commas. The param
		// needs the form "fname,hashtag", or params[1] throws.
		String[] params = param.split(",", 2);
		final String fname = params[0];
		final String hashtag = params[1];
		if (I) Log.i(TAG, "SaveScreenShot : " + fname);
		if( !isExternalStorageWritable() )
			result = false;
		else {
			// スクリーンショット保存先の決定
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			Date date = new Date(System.currentTimeMillis());
			// The file name is fname, an underscore, the current time in the pattern above, and
			// ".png", so repeated saves within one second produce the same name.
			String strDate = fname + "_" + df.format(date) + ".png";
			File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), strDate);
			final String path = root.toString();
			// The file's parent, the Pictures directory, is created if missing.
			if( !root.getParentFile().exists() )
				root.getParentFile().mkdirs();
			Log.i(TAG, "file path : " + path);
			// MakerLogo読み込み
			Bitmap bmlogo = null;
			// If the logo asset fails to load, bmlogo stays null and the save request still goes
			// ahead.
			try {
				InputStream is = getResources().getAssets().open("system/maker_logo.png");
				bmlogo = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) { }
			// スクリーンショットの該当のViewで処理
			mViewEx.RequestSaveScreenShot(path, hashtag, bmlogo, this);
		}
		return result;
	}
	@Override
	public void callbackMethod(String path, String hashtag) {
		// Hands the file to MediaScannerConnection_scanFile, then opens a post URI with the
		// hashtag as the message and the file URI as EXTRA_STREAM; if no app handles it, the
		// exception is swallowed.
		MediaScannerConnection_scanFile(path);
		String uri = "twitter://post?message=" + hashtag;
		try {
			Intent twint = new Intent(Intent.ACTION_VIEW);
			twint.setData(Uri.parse(uri));
			Uri twuri = Uri.fromFile(new File(path));
			twint.putExtra(Intent.EXTRA_STREAM, twuri);
			me.startActivity(twint);
		} catch( Exception e ) {
		}
	}
	protected boolean SendToSupportMail( String param ) {
		// param : EmailAddr,MailTitle,(@@@MODEL_NUMBER@@@,@@@OS_TYPE@@@)MailContents
		// With limit 3, commas in the contents stay in the mail.
		String[] params = param.split(",", 3);
		final String emailaddr = params[0];
		final String subject = params[1];
		String contents = params[2];
		String model = Build.BRAND + " " + Build.MODEL;
		// Placeholders are filled from the device, so "OS: @@@OS_TYPE@@@" becomes "OS: Android OS
		// <release> / API <level>".
		contents = contents.replace("@@@MODEL_NUMBER@@@", model);
		String os = "Android OS " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
		contents = contents.replace("@@@OS_TYPE@@@", os);
		// メール送信
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailaddr, null));	    // ACTION_SENDTO (期待動作) / ACTION_SEND (限定動作)
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, contents);
		// The chooser is titled with the subject, and the method returns true whether or not the
		// user sends anything.
		startActivity(Intent.createChooser(emailIntent,subject));		        // アクションの表示タイトルはsubject
		return true;
	}
	protected int InAppItemPurchase(int p1, String p2) {
		int result = 0;
		// p2として「ReceiptItemID」と「UserId」を渡す
		String[] params = p2.split(",", 0);
		String sku = params[0];
		String userid = params[1];
		if (D) Log.d(TAG, "purchase start : " + p2);
		try {
			// Status and signature are reset before launching so that polling does not read the
			// previous purchase's result.
			mIapExecStatus = 0;
			mResultSignature = "";
			mRequestCode++;
			mHelper.launchPurchaseFlow(this, sku, "inapp", mRequestCode, mPurchaseFinishedListener, userid);
			result = 1;
		} catch(IllegalStateException e) {
			Log.e(TAG, "Exception : Purchasing in process");
			mIapExecStatus = -2;
		}
		return result;
	}
	/**
	 * On failure the status returns to -1 and a "response,message,{}" string is sent with first
	 * argument 1; on success the signature string is sent with first argument 0, the status
	 * becomes 1, and the item is consumed, after which the status becomes 2 whatever the consume
	 * result is.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()  {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (D) Log.d(TAG, "purchase complete result : " + result + ", purchase: " + purchase);
			if (mHelper == null) return;
			if (result.isFailure()) {
				if (D) Log.d(TAG, "purchase failed");
				mResultSignature = String.valueOf(result.getResponse()) + "," + result.getMessage() + ",{}";
				MCFAppActivity.JniLocalSendParameter(1,result.getResponse(),mResultSignature);
				mIapExecStatus = -1;
				return;
			}
			mResultSignature = String.valueOf(result.getResponse()) + "," + purchase.getSignature() + "," + purchase.getOriginalJson();
			MCFAppActivity.JniLocalSendParameter(0,result.getResponse(),mResultSignature);
			mIapExecStatus = 1;
			if (D) Log.d(TAG, "purchase success");
			if (D) Log.d(TAG, "your getting item : " + purchase.getSku());
			if (D) Log.d(TAG, "orderId : " + purchase.getOrderId());
			if (D) Log.d(TAG, "JSON : " + purchase.getOriginalJson());
			mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (D) Log.d(TAG, "consume result : " + purchase.getOrderId() + " : " + result);
					if (D) Log.d(TAG, "JSON : " + purchase.getOriginalJson());
					mIapExecStatus = 2;
				}
			});
		}
	};
	/**
	 * Returns 1 unless setRequestedOrientation throws IllegalStateException, in which case it
	 * returns 0.
	 */
	protected int ScreenOrientation(int p1) {
		int result = 1;	// デフォルトはSUCCESS
		try {
			if( p1 == 1 )
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} catch (IllegalStateException e) {
			result = 0;
		}
		return result;
	}
	protected boolean IsNetworkConnected() {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and the result then stays
		// false.
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if(networkInfo != null) {
			result = networkInfo.isConnected();
		}
		return result;
	}
	/**
	 * Modes: 0 unsubscribes from the topic, 1 subscribes, and 2 requests the instance ID token and
	 * then falls through to case 1 to subscribe as well. Any other p1 does nothing. The method
	 * always returns true, because the Firebase tasks report only in their listeners.
	 */
	protected boolean PushNotification(int p1, String p2) {
		boolean result = true;
		String topicName = p2;
		switch( p1 ) {
			case 0:
				// Unsubscribing topic
				if( D ) Log.d(TAG, "Unsubscribing topic");
				mResultFirebaseInstanceId = "";
				mPushNotificationReceived = false;
				FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if( D ) Log.d(TAG, "result = " + (task.isSuccessful()?"success":"failed"));
					}
				});
				break;
			case 2:
				// Get instance ID, then also subscribe to the topic
				if (D) Log.d(TAG, "get InstanceId ID");
				mResultFirebaseInstanceId = "";
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "getInstanceId failed", task.getException());
						} else {
							// Get new Instance ID token
							mResultFirebaseInstanceId = task.getResult().getToken();
							if( D ) Log.d(TAG, "Instance ID = " + mResultFirebaseInstanceId);
						}
					}
				});
			case 1:
				// Subscribing topic
				if( D ) Log.d(TAG, "Subscribing topic");
				mPushNotificationReceived = true;
				FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if( D ) Log.d(TAG, "result = " + (task.isSuccessful()?"success":"failed"));
					}
				});
				break;
		}
		return result;
	}
}
