package jp.co.norlelix.MCFAppFrame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Screenshot requests live in static fields, so all instances share one pending request, and the
 * renderer uses it up on the next drawn frame. Both sides hold the class lock while they touch it.
 */
public class MCFAppViewEx extends MCFAppView {
    private static String TAG = "MCFAppViewEx";
    private static final boolean DEBUG = false;	// デバッグ用
    private static int mWidth = 0;
    private static int mHeight = 0;
    private static boolean mIsSaveScreenShot = false;
    private static String mFilePath = "";
    private static String mComment = "";
    private static Bitmap mBitmapLogo = null;
    private static IMCFAppCallBack mCallback = null;

    //*********************************************************************
    //キャプチャ用
    //*********************************************************************
    private static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) throws OutOfMemoryError
    {
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w *h ];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        ((Buffer) intBuffer).position(0);

        Bitmap bitmap = null;
        try
        {
            //ピクセルの読み出し（上下反転・R/B入れ替え）
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            for( int i = 0; i < h; i++ )
            {
                offset1 = i *w;
                // GL rows run bottom-up, so source row i goes to row h-i-1 to flip the image
                // upright.
                offset2 = (h - i - 1) *w;
                for( int j = 0; j < w; j++ )
                {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    int blue = ( ( texturePixel >> 16 ) & 0xff );
                    int red  = ( ( texturePixel << 16 ) & 0xff0000 );
                    // On a little-endian device, the RGBA bytes read as int 0xAABBGGRR, so
                    // swapping the low and third bytes gives Android's 0xAARRGGBB; e.g. 0xFF0000FF
                    // becomes 0xFFFF0000.
                    int pixel  = ( ( texturePixel & 0xff00ff00 ) ) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (Exception e) {
            return bitmap;
        }
        //Bitmapの生成
        bitmap = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
        return bitmap;
    }


    static public interface IMCFAppCallBack {
        public void callbackMethod(String filePath, String comment);
    }

    private static boolean saveScreenShotGLSurface(GL10 gl, int width, int height, Bitmap logoBitmap, String filename) {
        Log.i(TAG,"SaveScreenShot : " + String.valueOf(width)  + " : " + String.valueOf(height));
        Bitmap bitmap = createBitmapFromGLSurface(0, 0, width, height, gl);
        //ロゴを右上に合成
        if( logoBitmap != null) {
            Bitmap canvasBase = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBase);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Top-right placement: x = width - logo width, y = 0.
            canvas.drawBitmap(logoBitmap, width - logoBitmap.getWidth(), 0, null);
            bitmap = canvasBase;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(filename), false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            return false;
        } finally {
            try 	{ if( out != null ) out.close(); } 	catch (Exception e1) { }
        }
        return true;
    }

    static protected class RendererEx extends MCFAppView.Renderer
    {
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            super.onSurfaceChanged(gl, width, height);
            // Kept statically so the capture in onDrawFrame uses the current surface size.
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            super.onDrawFrame(gl);
            // Storage永続保存リクエスト
            synchronized (MCFAppViewEx.class) {
                if(mIsSaveScreenShot) {
                    // Runs on the GL thread after super draws, so the pixels read are those of the
                    // frame just rendered. Only a file that was written is handed to the callback.
                    if(saveScreenShotGLSurface(gl, mWidth, mHeight, mBitmapLogo, mFilePath) && mCallback != null)
                    {
                        mCallback.callbackMethod(mFilePath, mComment);
                    }
                    // The request is cleared after the callback, so each request gives at most one
                    // capture.
                    mIsSaveScreenShot = false;
                    mFilePath = "";
                    mComment = "";
                    mBitmapLogo = null;
                    mCallback = null;
                }
            }
        }
    }

    @Override
    protected Renderer createRenderer() {
        return new RendererEx();
    }

    public MCFAppViewEx(Context context) {
        super(context);
    }

    public MCFAppViewEx(Context context, boolean translucent, int depth, int stencil) {
        super(context, translucent, depth, stencil);
    }

    /**
     * Only records the request; the file is written and the callback runs on the render thread
     * during the next frame. A second call before then replaces the first; one made during a
     * capture waits for it and is taken on the frame after.
     */
    public void RequestSaveScreenShot(String filePath, String comment, Bitmap logoBitmap, IMCFAppCallBack callBack)
    {
        synchronized (MCFAppViewEx.class) {
            mIsSaveScreenShot = true;
            mFilePath = filePath;
            mComment = comment;
            mBitmapLogo = logoBitmap;
            mCallback = callBack;
        }
    }
}
