/*
 * Provides an OpenGL ES 3 surface that hands all rendering and touch input to native code. The
 * constructor reads display density and configures the EGL context and continuous rendering. A
 * renderer forwards density, surface creation, size changes and each frame to native code on the
 * GL thread, while touch events arrive on the UI thread and are forwarded per pointer. Native code
 * therefore receives calls from two threads.
 */
package com.pridadex.app_09_typescript_hello;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 3 surface view
 */
public class BudoView extends GLSurfaceView {
    
    private static final String TAG = "BudoView";
    
    /**
     * A static nested renderer holding only the density, so the GL thread keeps no reference to
     * the view.
     */
    private final Renderer mRenderer;
    private final float mDisplayDensity;
    
    public BudoView(Context context) {
        super(context);
        
        // Get display density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scale factor from dp to pixels, e.g. 2.0 where one dp is two pixels; touch coordinates
        // sent below stay in pixels.
        mDisplayDensity = metrics.density;
        Log.i(TAG, "Display density: " + mDisplayDensity);
        
        // Configure for OpenGL ES 3.0
        setEGLContextClientVersion(3);
        // Asks to keep the GL context across pauses so native GL resources can survive;
        // onSurfaceCreated still runs again if the context is lost.
        setPreserveEGLContextOnPause(true);
        
        // Use RGBA 8888 with 16-bit depth and 8-bit stencil
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        
        // Set renderer
        mRenderer = new Renderer(mDisplayDensity);
        setRenderer(mRenderer);
        // onDrawFrame is called repeatedly on the GL thread, not only when a redraw is requested.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        Log.i(TAG, "View initialized");
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // For down and up events, the action index picks the pointer that changed; the move branch
        // ignores it and walks all pointers.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                nativeTouchDown(pointerId, x, y);
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                nativeTouchUp(pointerId, x, y);
                break;
                
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer's position, so each one is reported. Batched
                // historical positions are not sent; only the latest is.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    float px = event.getX(i);
                    float py = event.getY(i);
                    nativeTouchMove(id, px, py);
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
                // Cancel sends no pointer ID or position.
                nativeTouchCancel();
                break;
        }
        
        // Consuming every event keeps the rest of each gesture coming to this view.
        return true;
    }
    
    // Native methods
    private static native void nativeSurfaceCreated();
    private static native void nativeSurfaceChanged(int width, int height);
    private static native void nativeDrawFrame();
    private static native void nativeTouchDown(int pointerId, float x, float y);
    private static native void nativeTouchUp(int pointerId, float x, float y);
    private static native void nativeTouchMove(int pointerId, float x, float y);
    private static native void nativeTouchCancel();
    private static native void nativeSetDisplayDensity(float density);
    
    private static class Renderer implements GLSurfaceView.Renderer {
        private final float mDensity;
        
        Renderer(float density) {
            mDensity = density;
        }
        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.i(TAG, "Surface created");
            // Density reaches native code before surface creation on every new surface, including
            // after a lost context.
            nativeSetDisplayDensity(mDensity);
            nativeSurfaceCreated();
        }
        
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.i(TAG, "Surface changed: " + width + "x" + height);
            nativeSurfaceChanged(width, height);
        }
        
        @Override
        public void onDrawFrame(GL10 gl) {
            nativeDrawFrame();
        }
    }
}
