package jp.co.norlelix.MCFAppFrame;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view that hosts the native engine. Its renderer hands the surface size and every frame
 * to the engine through MCFAppActivity.
 */
public class MCFAppView extends GLSurfaceView {

    public MCFAppView(Context context) {
        this(context, false, 0, 0);
    }

    /**
     * A translucent view gets an RGBA8888 surface with alpha, an opaque one RGB565; depth and
     * stencil are the bits asked of the EGL configuration.
     */
    public MCFAppView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
        setRenderer(createRenderer());
    }

    protected Renderer createRenderer() {
        return new Renderer();
    }

    public void onCloseWindow() {
        MCFAppActivity.JniOnCloseWindow();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MCFAppActivity.JniOnSuspendWindow();
        super.surfaceDestroyed(holder);
    }

    static protected class Renderer implements GLSurfaceView.Renderer
    {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            MCFAppActivity.JniOnGLSurfaceChanged(width, height);
            MCFAppActivity.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Input first, so the engine's update sees this frame's sensor state.
            MCFAppActivity.onFrameUpdate();
            MCFAppActivity.JniOnFrameUpdate();
            MCFAppActivity.JniOnFrameRender();
        }
    }
}
