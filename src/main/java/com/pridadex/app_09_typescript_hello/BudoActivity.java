/*
 * Hosts the native engine in a fullscreen activity. It loads the native library, hands native code
 * the asset manager and internal files path, shows a BudoView, and forwards pause, resume, destroy
 * and file-permission results to native code. A static reference to the live activity lets static
 * methods, callable from any thread, change orientation and keep-screen-on by posting to the UI
 * thread; they do nothing when no activity is set. Native init runs before the view exists, and
 * native destroy runs before the activity's own teardown.
 */
package com.pridadex.app_09_typescript_hello;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Main activity
 */
public class BudoActivity extends Activity {
    
    private static final String TAG = "Budo";
    private BudoView mView;
    /**
     * Set in onCreate and cleared only by the same activity in onDestroy; read by the static
     * helpers.
     */
    private static BudoActivity sInstance;
    
    static {
        // Runs when the class is first loaded, before any native method here can be called.
        System.loadLibrary("budo");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before nativeInit so that static helpers called during native initialisation already
        // find this activity.
        sInstance = this;

        // Must precede setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        enterFullscreen();
        
        // Get AssetManager and pass to native layer along with app internal path
        AssetManager assetManager = getAssets();
        nativeInit(assetManager, getFilesDir().getAbsolutePath());
        
        mView = new BudoView(this);
        setContentView(mView);
        
        Log.i(TAG, "Activity created");
    }

    private void enterFullscreen() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        applyFullscreenWindowFlags(window);

        // On API 30 and above, the insets controller also hides both bar types and lets a swipe
        // show them briefly; below that, only the flags set above apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Posted to run after the current UI work, by which time the decor view can supply a
            // controller; if it is still null, only the legacy flags remain.
            decorView.post(() -> {
                WindowInsetsController controller = decorView.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            });
        }
    }

    private void applyFullscreenWindowFlags(Window window) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        View decorView = window.getDecorView();
        // Immersive sticky hides the status and navigation bars and hides them again after the
        // user reveals them with a swipe.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (mView != null) {
            // The GL view pauses before native code hears of the pause.
            mView.onPause();
        }
        nativePause();
    }
    
    @Override
    protected void onDestroy() {
        // Native teardown runs first, while the activity and its window are still valid.
        nativeDestroy();
        // The static helpers must not reach a destroyed activity; a newer one may already be set.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }
    
    /**
     * Get the app directory path for local storage
     */
    public static String getAppPath() {
        // A fixed relative name, not a resolved filesystem path.
        return "app";
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only request code 1001 is handled, and an empty result array counts as denied.
        if (requestCode == 1001) {
            // File permission result
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            nativeOnFilePermissionResult(granted);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
        
        // Check if we already have permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, all-files access that is already held is reported as granted on
            // every resume. Below API 30 nothing is sent from here, and a missing grant is never
            // reported from onResume.
            if (Environment.isExternalStorageManager()) {
                // Already granted, notify native
                nativeOnFilePermissionResult(true);
            }
        }
        
        nativeResume();
    }
    
    /**
     * Set screen orientation
     * @param orientation "portrait", "landscape", or "" for unlocked
     */
    public static void setOrientation(String orientation) {
        BudoActivity activity = sInstance;
        if (activity == null) return;
        
        // Any other value, including null or "", unlocks orientation.
        final int screenOrientation;
        if ("portrait".equals(orientation)) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(orientation)) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        
        // Window changes must happen on the UI thread, so the call is posted and may apply after
        // this method returns. The activity is held here, as sInstance may be cleared by then.
        activity.runOnUiThread(() -> {
            activity.setRequestedOrientation(screenOrientation);
        });
    }
    
    /**
     * Set keep screen on
     */
    public static void setKeepScreenOn(boolean keepOn) {
        // Same pattern as setOrientation: the activity is captured once and the flag change is
        // posted to the UI thread.
        BudoActivity activity = sInstance;
        if (activity == null) return;
        
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            // The window can be gone if the activity finished before the posted code ran.
            if (window == null) return;
            
            if (keepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private native void nativeInit(AssetManager assetManager, String internalPath);
    private native void nativeDestroy();
    private native void nativePause();
    private native void nativeResume();
    private native void nativeOnFilePermissionResult(boolean granted);
}
