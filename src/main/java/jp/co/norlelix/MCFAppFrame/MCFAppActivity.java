/*
 * Hosts a native engine inside one Android activity: it loads the MCFApp library, passes each
 * lifecycle step, touch, key and per-frame sensor snapshot to native code, and offers static
 * helpers that native code calls back. These helpers cover device info, text rendering, the
 * browser, web and video overlays, dialogs, the clipboard, microphone recording, media playback
 * and speech recognition. Helpers that touch the window or system services reach the activity
 * through the static field me, which the constructor sets. UI work is posted with runOnUiThread,
 * and results come back through static fields that callers poll: the web view created flags, video
 * status codes, dialog result and speech status.
 */
package jp.co.norlelix.MCFAppFrame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses can replace createView and the two local system call hooks. Everything else is
 * static, and me holds only the most recently constructed instance, so the statics serve that one.
 */
public class MCFAppActivity extends Activity {
	private static final String	LIBNAME		= "MCFApp";
	private static final String	TAG			= "MCFAppFrame";
	private static final String	SUBTAG		= "[MainActivity]";
	
	/**
	 * Each flag gates its own log level at every call site; V gates the start and end traces of
	 * the helpers and the LocalSystemCall logs.
	 */
	protected static boolean	V			= true;	// Verbose log
	protected static boolean	D			= true;	// Debug log
	protected static boolean	I			= true;	// Info log
	
	protected static Boolean	dbgmode		= false;
	
	/**
	 * Builds a caller tag of the form "File(line): method()" for log lines. Index 0 is M itself,
	 * so the walk starts at its caller. Frames whose method name contains '$', such as synthetic
	 * accessors, are skipped so that the tag names the real calling method.
	 */
	private static String M(){
		StackTraceElement[] stacks = (new Exception()).getStackTrace();
		int num = 1;
		while (stacks[num].getMethodName().contains("$"))
			num++;
		return stacks[num].getFileName() + "("	+ stacks[num].getLineNumber()
												+ "): " + stacks[num].getMethodName() + "()";
	}
	
	/**
	 * Set in the constructor; every static helper that needs a Context, the window or the dialog
	 * manager goes through it.
	 */
	protected static MCFAppActivity	me;
	/**
	 * Read in onCreate and on each focus gain. Set it before the activity is created if the title
	 * bar should be removed, because requestWindowFeature only takes effect before content is set.
	 */
	public static boolean			bFullScreen		= true;		// フルスクリーンの有無
	public static boolean			bResumeScreen	= true;

	protected static Runtime		runtime;					// JVM
	/**
	 * frameLayout is the content root. mView sits at the bottom, and the web and video helpers
	 * stack their views above it with addView.
	 */
	protected static MCFAppView		mView;
	protected static MCFSensor		mSensor;					// センサー情報
	protected static FrameLayout	frameLayout;

	// フレームワークの呼び出し
	protected MCFAppView createView()
	{
		// Called once from onCreate. A subclass can return its own view; the arguments are passed
		// to MCFAppView as they stand.
		return new MCFAppView(getApplication(), false, 16, 1);
	}

	public static final int _webViewNum = 8;
	
	/**
	 * Eight slots indexed by the wvid that native code passes in, so ids must be 0 to 7 or the
	 * array access throws.
	 */
	public static WebView[] _webView = new WebView[_webViewNum];
	/**
	 * A slot reads true only after the UI thread has built and attached that slot's view.
	 */
	public static boolean[] _webViewCreate = new boolean[_webViewNum];
	
	public static final int _videoViewNum = 8;
	
	public static VideoView[] _videoView = new VideoView[_videoViewNum];
	/**
	 * Status codes as set below: 0 for none or deleted, 1 for created, 2 for playing and 3 for
	 * finished.
	 */
	public static int[] _videoViewStatus = new int[_videoViewNum];
	/**
	 * One value shared by every slot and read when a video is prepared, so the last
	 * VideoViewCreate call sets the volume of all later playback.
	 */
	public static float _videoVolume = 1.0f;
	
	/**
	 * Its return value decides each navigation in a web view: true keeps the WebView from loading
	 * the URL itself.
	 */
	public static native boolean JniWebViewPushEvent(int wvid, String url);
	

	/**
	 * Runs before onCreate, so me and runtime are ready and the library is loaded before the first
	 * native call, JniConstruct. A load failure is only logged, and construction continues.
	 */
	public MCFAppActivity() {
		if (I) Log.i(TAG, SUBTAG + "MCFAppActivity()");
		me = this;
		
		// JVMからランタイムを取得
		runtime = Runtime.getRuntime();

		try {
			//ライブラリロード
			System.loadLibrary(LIBNAME);
			if (I) Log.i(TAG, M() + ": loaded [lib" + LIBNAME + ".so]");
		} catch(UnsatisfiedLinkError e) {
			Log.e(TAG, M() + ": cannot load [lib" + LIBNAME + ".so]");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, M() + ": cannot load [lib" + LIBNAME + ".so]");
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (I) Log.i(TAG, SUBTAG + "onCreate()");

		// Order matters here. The native side is constructed first, then the sensor and the view.
		// requestWindowFeature must come before setContentView, or Android throws.
		super.onCreate(savedInstanceState);
		//アクティビティ起動
		JniConstruct( this, getPackageName(), getResources().getAssets() );
		// センサー・アクション情報設定
		mSensor = new MCFSensor();

		if( bFullScreen ) {
			// フルスクリーンの宣言
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			SetFullScreen();
		}

		// 音量ボタンをメディア音に設定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// フレームワークの呼び出し
		mView = createView();
    	// Wrapping mView in a FrameLayout lets the overlays be added later as siblings on the same
    	// parent.
    	frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		frameLayout.addView(mView);
	}

	@Override
	public void onRestart() {
		if (I) Log.i(TAG, SUBTAG + "onRestart()");
		super.onRestart();
		JniOnRestart();
	}

	@Override
	protected void onStart() {
		if (I) Log.i(TAG, SUBTAG + "onStart()");
		super.onStart();
		JniOnStart();
	}

	@Override
	protected void onResume() {
		if (I) Log.i(TAG, SUBTAG + "onResume()");
		
		super.onResume();
		// フレームワークの再開呼び出し
		mView.onResume();
		JniOnResume();
	}

	@Override
	protected void onPause() {
		if (I) Log.i(TAG, SUBTAG + "onPause()");
		// mView.onCloseWindow runs before super.onPause, and the view is paused before the native
		// side.
		mView.onCloseWindow();
		super.onPause();
		// フレームワークの停止呼び出し
		mView.onPause();
		JniOnPause();
	}

	@Override
	protected void onStop() {
		if (I) Log.i(TAG, SUBTAG + "onStop()");
		super.onStop();
		JniOnStop();
	}

	@Override
	public void onDestroy() {
		if (I) Log.i(TAG, SUBTAG + "onDestroy()");
		super.onDestroy();
		JniDestruct();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restores the hidden bars each time focus returns, for example after a dialog closes.
		if (hasFocus && bFullScreen) {
			me.SetFullScreen();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are stored in the sensor for the next frame poll; the return value is the
		// default Activity result.
		if (mSensor != null) {
			mSensor.handleMotion(event);	
		}
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
	    // Reports the event as handled only when a sensor exists and it returns a non-negative
	    // value for the event.
	    return mSensor != null && mSensor.handleAnalogKey(e) >= 0;
	}

	/**
	 * Records the surface size and mView's offset in the window so the sensor can map touch
	 * coordinates. Nothing happens before onCreate has created the sensor.
	 */
	public static void onSurfaceChanged(int width, int height) {
		if (mSensor != null) {
			mSensor.setMaxXY(width, height);
	        int[] loc = new int[2];
			mView.getLocationInWindow(loc);
			mSensor.setPosXY(loc[0], loc[1]);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (I) Log.i(TAG, SUBTAG + "onKeyDown(): " + String.format("keyCode=%d", keyCode));
		boolean eatkey = false;
	    int metakey = event.getMetaState();
	    // The meta test compares the whole meta state to the single ALT flag. Back is passed
	    // through to the sensor only when the state equals exactly that value or when bBackIsHome
	    // is false. Otherwise the task goes to the background and the key is consumed.
	    if (keyCode == KeyEvent.KEYCODE_BACK && (metakey != KeyEvent.META_ALT_ON) && bBackIsHome) {
			moveTaskToBack(true);
	        return true;
	    }
		if (mSensor != null) {
			if (mSensor.handleKey(event) > 0) {
				eatkey = true;
				if (I) Log.i(TAG, SUBTAG + "onKeyDown(): end: eat key");
			}
		}
		return (eatkey)? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (I) Log.i(TAG, SUBTAG + "onKeyUp(): " + String.format("keyCode=%d", keyCode));
	    int metakey = event.getMetaState();
	    // Back is also swallowed on release under the same test, so the sensor never sees a
	    // release whose press was taken here.
	    if (keyCode == KeyEvent.KEYCODE_BACK && (metakey != KeyEvent.META_ALT_ON) && bBackIsHome) {
	        return true;
	    }
		boolean eatkey = false;
		if (mSensor != null) {
			if (mSensor.handleKey(event) > 0) {
				eatkey = true;
				if (I) Log.i(TAG, SUBTAG + "onKeyDown(): end: eat key");
			}
		}
		return (eatkey)? true : super.onKeyUp(keyCode, event);
	}

	/**
	 * Called once per frame from outside this class. It polls the sensor and hands its packed int
	 * array to native code, and it does nothing before onCreate has created mSensor.
	 */
	public static void onFrameUpdate() {
		// センサー・アクション情報の更新
		if (mSensor != null) {
			mSensor.updateInput();
			// JNI呼び出し(ネイティブ側へ受け渡し)
			JniOnPushSensor(mSensor.getIntArray());
		}
	}
	// フルスクリーン化
	public void SetFullScreen() {
		// The window flag hides the status bar on every version. On KitKat and later, the added
		// flags also hide the navigation bar, and IMMERSIVE_STICKY lets a swipe show the bars
		// briefly without clearing the flags. Below ICS no system UI flags are set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {			          // KITKAT 4.4 以降
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  		// ナビゲーションバーを隠す
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {                   // ICS 4.0 以降
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	}

	public static void ApplicationExit() {
		// Only sends the task to the background; the activity and the native side stay alive.
		me.moveTaskToBack(true);
	}

	// Device Info
	public static long DeviceTotalMemory() {
		// 現在使用中と使用可能なメモリの合計バイト数を返します。
		return runtime.totalMemory();
	}

	public static long DeviceFreeMemory() {
		// 現在使用可能な残りメモリ数を返します。
		return runtime.freeMemory();
	}

	public static long DeviceMaxMemory() {
		// Javaがメモリをこれ以上使おうとすると、OutOfMemoryErrorが発生します。
		return runtime.maxMemory();
	}

	public static long NativeTotalMemory() {
		// dalvik以外のメモリ.	C++など.
		return android.os.Debug.getNativeHeapSize();
	}

	public static long NativeFreeMemory() {
		return android.os.Debug.getNativeHeapFreeSize();
	}

	/**
	 * Looks up this app's own package; on NameNotFoundException the empty default is returned.
	 */
	public static String GetAppVersionName() {
		String sVersionName = "";
		PackageManager pm = me.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(me.getPackageName(), PackageManager.GET_ACTIVITIES);
			sVersionName = pInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return sVersionName;
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int GetAppVersionCode() {
		int nVersionCode = 0;
		PackageManager pm = me.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(me.getPackageName(), PackageManager.GET_ACTIVITIES);
			nVersionCode = pInfo.versionCode;
		} catch (NameNotFoundException e) {
		}
		return nVersionCode;
	}

	public static String GetDeviceName() {
		return Build.MODEL;
	}

	public static String GetDeviceId() {
		return Build.SERIAL;
	}

	/**
	 * Public Documents folder on shared storage; the path is returned without checking whether it
	 * exists or whether storage is mounted.
	 */
	public static String GetDocumentDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
	}

	public static String GetTmpDirectory() {
		return me.getCacheDir().getAbsolutePath();
	}

	public static String GetExtTmpDirectory() {
		String s = "";
		// Returns an empty string when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			s = me.getExternalCacheDir().getAbsolutePath();
		}
		return s;
	}
	// Devices info

	// Font Function
	public static int FontHeight(int fonttype, int fontsize, String str) {
		// Height from the top to the bottom of the font metrics for a default paint at this size.
		// top is negative above the baseline, so top -19.0 and bottom 5.0 give 24.
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		paint.setAntiAlias(true);
		FontMetrics fm = paint.getFontMetrics();
		return (int)(-fm.top + fm.bottom);
	}

	public static int FontWidth(int fonttype, int fontsize, String str) {
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		paint.setAntiAlias(true);
		// Advance width truncated to int. FontDrawStringToImage rounds up with Math.ceil, so its
		// box can be one pixel wider.
		return (int)paint.measureText(str);
	}

	public static void FontDrawStringToImage(int[] rgbaImage, int w, int h,
	                                         int fonttype, int fontsize, int x, int y, int r, int g, int b, int a, String str) {
		// The scratch bitmap has the destination's size, so the text box must fit within w by h or
		// getPixels below throws.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		paint.setAntiAlias(true);
		// The alpha given here scales the rendered coverage, so a = 128 roughly halves the alpha
		// written out below.
		paint.setARGB(a, r, g, b);

		FontMetrics fm = paint.getFontMetrics();
		int hf = (int)(-fm.top + fm.bottom);

		// Drawing at baseline -ascent puts the top of the tallest glyphs at row 0.
		canvas.drawText(str, 0, -fm.ascent, paint);

		int wf = (int)Math.ceil(paint.measureText(str));

		int[] fontImage = new int[wf * hf];

		// Reads the rendered wf by hf box from the origin with a row stride of wf, so fontImage is
		// packed without padding.
		bmp.getPixels(fontImage, 0, wf, 0, 0, wf, hf);
		bmp.recycle();

		// fontImage の1行の幅（切り詰め前）
		int stride = wf;

		// Clips to the space right of and below (x, y). For example, wf 50 at x 10 in a 40-wide
		// image leaves 30 columns. If x or y is at or past the edge, the count drops to zero or
		// below and nothing is copied.
		if (wf > w - x) {
			wf = w - x;
		}
		if (hf > h - y) {
			hf = h - y;
		}

		// Each output pixel keeps only the glyph's alpha and uses the fixed colour, giving packed
		// ARGB. For example, r 255, g 128, b 0 gives col 0xFF8000, and a pixel with alpha 0x80
		// becomes 0x80FF8000. Pixels inside the copied box are overwritten even where the glyph is
		// transparent.
		int col = (r << 16) | (g << 8) | (b << 0);

		for (int row = 0; row < hf; row++) {
			int src = row * stride;
			int dst = x + (y + row) * w;
			for (int column = 0; column < wf; column++) {
				rgbaImage[dst++] = (fontImage[src++] & 0xff000000) | col;
			}
		}
	}

	// Font Function

	// ファイルスキャン
	public static void MediaScannerConnection_scanFile(String fullpath) {
		// The scan runs asynchronously, and the completion listener is empty, so this returns
		// before the file is indexed.
		if (V) Log.v(TAG, M() + ": start: " + String.format("path=[%s]", fullpath));
		MediaScannerConnection.scanFile(me, new String[] { fullpath }, null, new OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
			}
		});
		if (V) Log.v(TAG, M() + ": end");
	}
	// ファイルスキャン

	// AndroidTV判定
	public static boolean IsDeviceAndroidTV() {
		boolean ret = false;
		UiModeManager umm = (UiModeManager)me.getSystemService(UI_MODE_SERVICE);
		int type = umm.getCurrentModeType();
		// The mode type is masked before the comparison, so only the type bits count.
		if ((type & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
			ret = true;
		}
		return ret;
	}
	// AndroidTV判定
	public static String GetDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}
	public static float BatteryLevel() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the last sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = me.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level divided by scale; for example, 45 of 100 gives 0.45. If both extras are missing,
		// -1 / -1 gives 1.0.
		return level / (float)scale;
	}

	public static boolean BatteryIsACConnect() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = me.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Judged by charge status rather than plug type, so this is true while charging or when
		// the battery reports full.
		return (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
	}

	/**
	 * Receives the activity, its package name and the asset manager from onCreate.
	 */
	public native static void JniConstruct(Activity activity, String filePath, AssetManager assetAdapter);

	public native static void JniDestruct();

	public native static void JniLocalSendParameter(int type, int param1, String param2);

	public native static void JniOnStart();

	//onResume()で呼ばれる
	public native static void JniOnResume();

	public native static void JniOnFrameUpdate();

	public native static void JniOnFrameRender();

	public native static void JniOnPushSensor(int[] info);

	public native static void JniOnRestart();

	public native static void JniOnGLSurfaceChanged(int width, int height);

	public native static void JniOnSuspendWindow();

	public native static void JniOnCloseWindow();

	public native static void JniOnPause();

	public native static void JniOnStop();

	/**
	 * Hook for subclasses; the base class answers 0 to every request.
	 */
	public int onLocalSystemCall(String t, int p1, String p2) {
		return 0;
	}

	/**
	 * Static entry point for native code. It is routed to the current instance so that a subclass
	 * override gives the answer.
	 */
	public static int LocalSystemCall(String t, int p1, String p2) {
		if (V) Log.v(TAG, "LocalSystemCall: " + String.format("t=[%s] p1=[%d] p2=[%s]", t, p1, p2));
		return me.onLocalSystemCall(t, p1, p2);
	}

	/**
	 * Hook for subclasses; the base class returns null for every request.
	 */
	public String onLocalSystemCallResult(String t, int p1, String p2) {
		return null;
	}

	public static String LocalSystemCallResult(String t, int p1, String p2) {
		if (V) Log.v(TAG, "LocalSystemCallResult: " + String.format("t=[%s] p1=[%d] p2=[%s]", t, p1, p2));
		return me.onLocalSystemCallResult(t, p1, p2);
	}

	public static void LaunchBrowser(String url){
		if(V) Log.v(TAG, M() + ": start: " + String.format("url=[%s]", url));
		// The URI is parsed on the calling thread. The VIEW intent is started on the UI thread,
		// and if no activity handles it only a stack trace is printed.
		final Uri uri = Uri.parse(url);
		me.runOnUiThread(new Runnable() {
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					me.startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		if(V) Log.v(TAG, M() + ": end");
	}

	/**
	 * When true, Back sends the task to the background instead of reaching the app; see onKeyDown.
	 */
	public boolean bBackIsHome = true;
	public static void BackButtonAppCapture( boolean capture ){
		// capture true hands Back keys to the sensor, and false restores the background behaviour.
		me.bBackIsHome = !capture;
	}

	public static void SetSleepEnable(final boolean enable) {
		me.runOnUiThread(new Runnable() {
			public void run() {
				// enable false keeps the screen on with the window flag, and true clears it again.
				if (!enable) {
					me.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					me.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	public static WebView WebViewCreate(final int wvid, final int x, final int y, final int w, final int h) {
		// Cleared before posting, so a poll of WebViewIsCreate reports false until this slot's new
		// view is attached.
		_webViewCreate[wvid] = false;
		me.runOnUiThread(new Runnable() {
			public void run() {
				// A view already in this slot is replaced without being removed or destroyed here,
				// so WebViewDelete should come first.
				_webView[wvid] = new WebView(me);
				_webView[wvid].setWebViewClient(new WebViewClient());
				_webView[wvid].getSettings().setJavaScriptEnabled(true);
				_webView[wvid].getSettings().setDefaultTextEncodingName("UTF-8");
				_webView[wvid].getSettings().setSavePassword(true);
				_webView[wvid].getSettings().setSaveFormData(true);
				FrameLayout.LayoutParams layoutParams =
						new FrameLayout.LayoutParams(w, h);
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				// Placed at the top-left corner, with x and y as margins and w by h as its size.
				layoutParams.setMargins(x, y, 0, 0);
				_webView[wvid].setLayoutParams(layoutParams);
				frameLayout.addView(_webView[wvid]);
				// This client replaces the plain one set above, so every navigation is offered to
				// native code first.
				_webView[wvid].setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view_, String url_) {
						return JniWebViewPushEvent(wvid, url_);
					}
				});
				_webViewCreate[wvid] = true;
			}
		});
		// Off the UI thread this returns before the runnable runs, so it gives whatever the slot
		// held before, which is null for a fresh slot. WebViewIsCreate tells when the new view is
		// ready.
		return _webView[wvid];
	}
	public static boolean WebViewIsCreate(int wvid){
		return _webViewCreate[wvid];
	}
	public static void WebViewDelete(final int wvid){
		// Queued on the UI thread, so the created flag stays true until the runnable runs.
		me.runOnUiThread(new Runnable() {
			public void run() {
				// The view is detached and destroyed, but the array still holds it until the next
				// WebViewCreate on this slot.
				frameLayout.removeView(_webView[wvid]);
				if (_webView[wvid] != null) _webView[wvid].destroy();
				_webViewCreate[wvid] = false;
			}
		});
	}

	public static boolean WebViewConnectRequest(final int wvid, final String sUrl) {
		// The load is queued and true is returned at once, whatever the outcome. The slot must
		// hold a view by the time the runnable runs.
		me.runOnUiThread(new Runnable() {
			public void run() {
				_webView[wvid].loadUrl(sUrl);
			}
		});
		return true;
	}

	public static VideoView VideoViewCreate(final int vvid, final int x, final int y, final int w, final int h, final int vol){
		_videoViewStatus[vvid] = 0;
		// 音量を0～319の範囲から変換
		_videoVolume = vol/319.0f;

		// Then applies a two-part curve. Values at or above one half become (v - 0.5) × 2 + 0.1,
		// so 0.627 gives about 0.354. Values below one half are multiplied by 0.2, so vol 100,
		// which is 0.313, gives about 0.063. vol 319 or more gives 1.0, and vol 0 or less gives 0.
		if (_videoVolume >= 1.0f) {
			_videoVolume = 1.0f;
		} else if ( vol <= 0.0f) {
			_videoVolume = 0.0f;
		} else if ( _videoVolume >= 0.5f ) {
			_videoVolume = (_videoVolume - 0.5f)*2.0f + 0.1f;
		} else {
			_videoVolume = _videoVolume * 0.2f;
		}
		if (D) Log.d(TAG, "movie volume = " + String.valueOf(_videoVolume));
		me.runOnUiThread(new Runnable() {
			public void run() {
				int vw = mView.getWidth();
				int vh = mView.getHeight();
				// mViewを画面外へずらして動画を見せる
				FrameLayout.LayoutParams mViewLP =
						new FrameLayout.LayoutParams(vw, vh);
				mViewLP.gravity = Gravity.TOP | Gravity.LEFT;
				// mView keeps its size but is offset by its own width and height minus one. This
				// pushes all of it except its top-left pixel past the bottom-right edge, so the
				// video can be seen.
				mViewLP.setMargins(vw-1, vh-1, 0, 0);
				mView.setLayoutParams(mViewLP);

				_videoView[vvid] = new VideoView(me);
				FrameLayout.LayoutParams videoViewLP =
						new FrameLayout.LayoutParams(w, h);
				// The video is centred in the layout, and x and y are applied as extra left and
				// top margins.
				videoViewLP.gravity = Gravity.CENTER;
				videoViewLP.setMargins(x, y, 0, 0);

				_videoView[vvid].setLayoutParams(videoViewLP);
				frameLayout.addView(_videoView[vvid]);
				_videoViewStatus[vvid] = 1;
			}
		});

		// As with WebViewCreate, the view is built on the UI thread, so VideoViewStatus reaching 1
		// marks when it is ready.
		return _videoView[vvid];
	}

	public static int VideoViewStatus(int vvid){
		return _videoViewStatus[vvid];
	}

	public static void VideoViewDelete(final int vvid){
		me.runOnUiThread(new Runnable() {
			public void run() {
				// Puts mView back at the origin and detaches the video view. The VideoView object
				// stays in its slot until the next VideoViewCreate.
				int vw = mView.getWidth();
				int vh = mView.getHeight();
				// mViewを元の位置に戻す
				FrameLayout.LayoutParams mViewLP =
						new FrameLayout.LayoutParams(vw, vh);
				mViewLP.gravity = Gravity.TOP | Gravity.LEFT;
				mViewLP.setMargins(0, 0, 0, 0);
				mView.setLayoutParams(mViewLP);
				frameLayout.removeView(_videoView[vvid]);
				_videoViewStatus[vvid] = 0;
			}
		});
	}
	public static boolean VideoViewPlayRequest(final int vvid, final String sUrl, final int assets) {
		me.runOnUiThread(new Runnable() {
			public void run() {
				// assets 0 treats sUrl as a URI and 1 as a file path. Any other value sets no
				// source, though the listeners are still attached. The slot must already hold a
				// view from VideoViewCreate.
				if( assets == 0 ){
					// URIで再生
					_videoView[vvid].setVideoURI(Uri.parse(sUrl));
				}else if( assets == 1 ){
					// パスで再生
					_videoView[vvid].setVideoPath(sUrl);
				}

				// Playback starts only once the player is prepared, and at that point the status
				// becomes 2. Completion sets 3. The caller gets true at once.
				_videoView[vvid].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// 再生準備が出来たら動画の音声ボリュームを設定
						// 動画の再生
						mp.setVolume(_videoVolume , _videoVolume);
						_videoView[vvid].start();
						_videoViewStatus[vvid] = 2;
					}
				});

				_videoView[vvid].setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						_videoViewStatus[vvid] = 3;

					}
				});

			}
		});
		return true;
	}
	
	/**
	 * ViewDialog stages the dialog's settings in these fields because showDialog passes only an id
	 * to onCreateDialog.
	 */
	static int				dlg_type;
	static int				dlg_btn;
	static String			dlg_sTitle;
	static String			dlg_sMsg;
	static String			dlg_sDef;
	/**
	 * -1 while waiting, 1 for OK, and 0 for CANCEL or Back.
	 */
	private static int		viewdlgRet;
	private static String	viewdlgInput;
	/**
	 * True from the moment a dialog is built until a button, a cancel, CloseDialog or an answered
	 * DialogIsDone clears it.
	 */
	private static boolean	dlgEnable = false;
	/**
	 * The last dialog built, which is the one CloseDialog dismisses.
	 */
	static AlertDialog		dlgAlart;
	// ダイアログ
	public void showDialog(View view) {
		// Shows the dialog whose id is the staged type.
		showDialog(dlg_type);
	}
	private Dialog createDialog(int type) {
		dlgEnable = true;
		if (type == 0) {
			AlertDialog.Builder dlg  = new AlertDialog.Builder(me);
			dlg.setTitle(dlg_sTitle);
			dlg.setMessage(dlg_sMsg);
			// With no buttons, Back, Search and Menu are swallowed and no cancel listener exists.
			// Only CloseDialog closes this dialog, and viewdlgRet stays -1.
			if (dlg_btn == 0) {
				// SEARCHキー、BACKキー、MENUキーを無効
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode) ||
									(KeyEvent.KEYCODE_MENU == keyCode));
						}
				});
			}
			// One or more buttons add OK. Back then cancels with 0, while Search and Menu stay
			// blocked.
			if (dlg_btn >= 1) {
				dlg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						viewdlgRet = 1;
						dlgEnable = false;
					}
				});
				// SEARCHキーと、MENUキーを無効
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_MENU == keyCode));
					}
				});
				// BACKキーを有効
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						viewdlgRet = 0;
						dlgEnable = false;
					}
				});
			}
			// Two or more buttons add CANCEL as a second way to answer 0.
			if (dlg_btn >= 2) {
				dlg.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						viewdlgRet = 0;
						dlgEnable = false;
					}
				});
			}
			dlgAlart = dlg.create();
			// Touches outside the dialog do not cancel it, so every answer comes from a button,
			// Back or CloseDialog.
			dlgAlart.setCanceledOnTouchOutside(false);
			return dlgAlart;
		} else if (type == 1) {
			// テキストフィールド
			final EditText editView = new EditText(me);
			// The field starts with the default text, and OK returns whatever is in it.
			editView.setInputType(InputType.TYPE_CLASS_TEXT);
			editView.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editView.setText(dlg_sDef);
			// 入力ダイアログ
			AlertDialog.Builder dlg = new AlertDialog.Builder(me);
			dlg.setTitle(dlg_sTitle);
			dlg.setMessage(dlg_sMsg);
			dlg.setView(editView);
			dlg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					viewdlgRet = 1;
					viewdlgInput = editView.getText().toString();
					dlgEnable = false;
				}
			});
			// SEARCHキーと、MENUキーを無効
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_MENU == keyCode));
				}
			});
			// BACKキーを有効
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Back answers 0 and resets the input to the default, so DialogGetString returns
				// dlg_sDef after a cancel.
				@Override
				public void onCancel(DialogInterface dialog) {
					viewdlgRet = 0;
					viewdlgInput = dlg_sDef;
					dlgEnable = false;
				}
			});
			// Here CANCEL is added only when dlg_btn is exactly 1, whereas the message dialog
			// needs 2 or more; OK is always present.
			if (dlg_btn == 1) {
				dlg.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						viewdlgRet = 0;
						viewdlgInput = dlg_sDef;
						dlgEnable = false;
					}
				});
			}
			dlgAlart = dlg.create();
			dlgAlart.setCanceledOnTouchOutside(false);
			return dlgAlart;
		}
	    // Any other type gives no dialog, although dlgEnable has already been set true above.
	    return null;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	    super.onCreateDialog(id);
	    return createDialog(id);
	}
	public static boolean IsViewDialog() {
		return dlgEnable;
	}
	/**
	 * Stages the settings, resets the result to -1 and the input to empty, then shows the dialog
	 * on the UI thread. It returns 1 at once without waiting. Callers poll DialogIsDone until it
	 * is not -1, then read DialogGetString for an input dialog.
	 */
	public static int ViewDialog(final int type, final int btn, final String sTitle, final String sMsg, final String sDef) {
		if (V) Log.v(TAG, M() + ": start: ");
		int stat = 1;
		viewdlgRet = -1;
		viewdlgInput = "";
		dlg_type = type;
		dlg_btn = btn;
		dlg_sTitle = sTitle;
		dlg_sMsg = sMsg;
		dlg_sDef = sDef;
		me.runOnUiThread(new Runnable() {
			public void run() {
				me.showDialog(type);
			}
		});
		if (V) Log.v(TAG, M() + ": end: " + stat);
		return stat;
	}
	public static void CloseDialog() {
		// Dismisses the last dialog built without setting a result, so viewdlgRet keeps -1 if
		// nothing was pressed. A dialog must have been built before, or dlgAlart is null.
		dlgAlart.dismiss();
		// Like DialogIsDone, drop the cached dialog so the next ViewDialog builds a fresh one.
		me.removeDialog(dlg_type);
		dlgEnable = false;
	}
	public static int DialogIsDone() {
		// Once an answer is in, the cached dialog is removed so the next ViewDialog rebuilds it
		// with new text. The same answer keeps being returned until ViewDialog resets it.
		if (viewdlgRet != -1) {
			me.removeDialog(dlg_type);
			dlgEnable = false;
		}
		return viewdlgRet;
	}
	public static String DialogGetString() {
		// Empty until OK, or the cancel of an input dialog, sets it.
		return viewdlgInput;
	}

	// クリップボード
	public static void ClipboardSetText(final String sTxt) {
		// Runs on the UI thread and stores plain text with an empty label.
		me.runOnUiThread(new Runnable() {
			public void run() {
				// クリップボードへコピーするテキスト
				ClipboardManager cm = (ClipboardManager)me.getSystemService(CLIPBOARD_SERVICE);
				// クリップボードへテキストをコピーするためのClipDataを生成する
				ClipData clip = ClipData.newPlainText("", sTxt);
				// クリップボードへのコピー
				cm.setPrimaryClip(clip);
			}
		});
	}
	// クリップボード

	// マイク
	private static MediaRecorder	mediaRecorder	= null;						// マイク録音
	final static int				micreccodec_default = 0;					// マイク録音形式デフォルト
	/**
	 * Codec values accepted by MicRecStart; default and wav take the same path there.
	 */
	final static int				micreccodec_wav = 1;						// マイク録音形式Wav
	final static int				micreccodec_aac = 2;						// マイク録音形式Aac
	/**
	 * Path of the recording in progress, which is scanned into the media store on stop.
	 */
	static String					recFilePath	= "";

	// マイク録音開始
	public static int MicRecStart(int codec, String filePath) {
		// Returns 1 when recording has started, or 0 after any failure, once the half-built
		// recorder is released.
		int ret = 1;
		try {
			File mediafile = new File(filePath);
			// An existing file is deleted first so that the recording starts from nothing.
			if (mediafile.exists()) {
				mediafile.delete();
			}
			mediaRecorder = new MediaRecorder();
			// The calls follow the order MediaRecorder needs: source, format, encoder, output
			// file, prepare, start. A codec other than 0, 1 or 2 sets no format, so setOutputFile
			// throws and the catch returns 0.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);					// マイクから
			if ( (codec == micreccodec_default) || (codec == micreccodec_wav) ) {
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			}
			if (codec == micreccodec_aac) {
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);			// AACでエンコード
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);				// AACエンコード
			}
			mediaRecorder.setOutputFile(filePath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recFilePath = filePath;
		} catch (Exception e) {
			// マイク録音開始失敗
			e.printStackTrace();
			ret = 0;
			if (mediaRecorder != null) mediaRecorder.release();
			mediaRecorder = null;
		}
		return ret;
	}
	public static boolean IsMicRec() {
		return (mediaRecorder != null);
	}
	// マイク録音停止
	public static int MicRecStop() {
		// Stops, resets and releases the recorder, then scans the finished file. If any step
		// throws, the recorder is still dropped. Always returns 1, even when nothing was
		// recording.
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				MediaScannerConnection_scanFile(recFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaRecorder = null;
			recFilePath = "";
		}
		return 1;
	}
	// マイク

	// メディア再生
	private static MediaPlayer	mediaPlayer		= null;						// メディア再生用
	public static int OSMediaPlayer_Play(final String filePath) {
		// One shared player serves every call. The first call loads and prepares filePath
		// synchronously. Later calls, while the player exists, ignore filePath and only start or
		// resume it. Returns 0 when loading fails.
		int ret = 1;
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
			}
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			ret = 0;
			// A player without a source is released and dropped, so the next play starts afresh.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return ret;
	}
	public static void OSMediaPlayer_Stop(final int handle) {
		// Acts on the one shared player, whatever handle is passed, as do the functions below.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.prepare();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The player is released and dropped whether or not it stopped and prepared again.
			if (mediaPlayer != null) mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	public static void OSMediaPlayer_Pause(final int handle) {
		// Does nothing when there is no player.
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}
	public static boolean OSMediaPlayer_IsPlay(final int handle) {
		boolean ret = false;
		if (mediaPlayer != null) {
			ret = mediaPlayer.isPlaying();
		}
		return ret;
	}
	public static int OSMediaPlayer_GetCursor(final int handle) {
		// Position in milliseconds, or 0 when there is no player.
		int ret = 0;
		if (mediaPlayer != null) {
			ret = mediaPlayer.getCurrentPosition();
		}
		return ret;
	}
	public static void OSMediaPlayer_SetCursor(final int handle, int ms) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(ms);
		}
	}
	// メディア再生
	
	// 音声認識
	static final int				speechMaxResults= 100;						// 音声認識最大取得数
	/**
	 * 0 once a start is requested, 1 after the recognizer is created, and 2 when it ends by error,
	 * results, partial results or any event. SpeechSetStat lets the caller reset it.
	 */
	static int			speechStatus	= 0;									// 音声認識ステータス
	/**
	 * Replaced rather than cleared, both on each start and on results, so a reader holding the old
	 * list still sees the old entries.
	 */
	public static ArrayList<String>	speechResult	= new ArrayList<String>();	// 音声認識結果
	static SpeechRecognizer			recognizer		= null;						// 音声認識オブジェクト
	// 音声認識ステータス
	public static int SpeechStat() {
		return speechStatus;
	}
	public static void SpeechSetStat(int stat) {
		speechStatus = stat;
	}
	// 音声認識結果
	public static int SpeechResultNum() {
		return speechResult.size();
	}
	public static String SpeechResultString(int n) {
		// n must be in 0 to SpeechResultNum() - 1, or ArrayList.get throws.
		return speechResult.get(n).toString();
	}
	// 音声認識開始
	public static void SpeechStart(final int language, final boolean online) {
		// Status and results are reset on the calling thread before the recognizer is created on
		// the UI thread, so a poll right after this call sees 0 and an empty list.
		speechStatus = 0;
		speechResult = new ArrayList<String>();
		me.runOnUiThread(new Runnable() {
			public void run() {
				/** インテントの作成 */
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				/** インテントにextraを加える */
				// 結果の最大取得数
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, speechMaxResults);
				// language 0 picks the free-form model, 1 English and 2 the Japanese locale; any
				// other value adds neither extra.
				if (language == 0) {
					// LANGUAGE_MODEL_FREE_FORM
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);	// 言語
				} else if (language == 1) {
					// LANGUAGE_ENGLISH
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());						// 言語
				} else if (language == 2) {
					// LANGUAGE_JAPANESE
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.JAPAN.toString());							// 言語
				}
				try {
					intent.putExtra("calling_package", me.getPackageName());
					// 音声認識開始
					if(recognizer != null) {
						recognizer.destroy();
					}
					// SpeechRecognizer has to be created and used on the main thread, hence the
					// runnable. The previous one is destroyed first.
					recognizer = SpeechRecognizer.createSpeechRecognizer(me);
					speechStatus = 1;
					recognizer.setRecognitionListener(new RecognitionListener() {
						@Override
						public void onReadyForSpeech(Bundle params) {
						}
						@Override
						public void onBeginningOfSpeech() {
							Log.v(TAG, M() + ": ");
						}
						@Override
						public void onRmsChanged(float rmsdB) {
						}
						@Override
						public void onBufferReceived(byte[] buffer) {
							Log.v(TAG, M() + ": : ");
						}
						@Override
						public void onEndOfSpeech() {
							Log.v(TAG, M() + ": : ");
						}
						@Override
						public void onError(int error) {
							// 音声認識終了 エラー
							speechStatus = 2;
							Log.v(TAG, M() + ": : " + error);
						}
						@Override
						public void onResults(Bundle results) {
							// 音声認識終了 結果あり
							Log.v(TAG, M() + ": : ");
							// 取得したデータ処理 
							speechResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
							// The recognizer's list replaces speechResult before status 2 is set,
							// so a poll that sees 2 after results also sees the new list.
							speechStatus = 2;
						}
						@Override
						public void onPartialResults(Bundle partialResults) {
							// 音声認識終了 結果あり
							Log.v(TAG, M() + ": : ");
							// A partial result also ends with status 2, but speechResult is left
							// as it was.
							speechStatus = 2;
						}
						@Override
						public void onEvent(int eventType, Bundle params) {
							// 音声認識終了
							Log.v(TAG, M() + ": : " + eventType);
							speechStatus = 2;
						}
					});
					recognizer.startListening(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
	// 音声認識
}
