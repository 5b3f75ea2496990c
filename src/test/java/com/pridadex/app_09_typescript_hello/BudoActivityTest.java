/*
 * Drives BudoActivity and its BudoView through Robolectric's ActivityController and checks the
 * engine calls they make, read back as log lines under tag "budo". engine() drains that log on
 * each call, so a test calls it once to discard earlier lines before the step it checks. setUp
 * only creates the activity. Each test then moves the lifecycle itself, calls the renderer or
 * onTouchEvent directly, or uses the static orientation and keep-screen setters and reads the
 * window state.
 */
package com.pridadex.app_09_typescript_hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-7: the activity and its view, as the engine stand-in sees them through the log. */
@RunWith(RobolectricTestRunner.class)
public class BudoActivityTest {

    private ActivityController<BudoActivity> mController;
    private BudoActivity mActivity;
    private BudoView mView;

    @Before
    public void setUp() {
        // Robolectric has no external storage dir, which the all-files-access check reads.
        ShadowEnvironment.addExternalDir("external");
        // Only create runs here, so each test decides when start and resume happen, and create's
        // nativeInit line is already in the log.
        mController = Robolectric.buildActivity(BudoActivity.class).create();
        mActivity = mController.get();
        // The view is taken as the first child of the content frame, where the activity's content
        // view is placed.
        mView = (BudoView) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the engine received since the last call, one line a call. */
    private static List<String> engine() {
        // Clearing after reading means the next call returns only what was logged in between, so a
        // bare engine() call discards earlier lines.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("budo")) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package, the mode that the
     * activity's resume check reads.
     */
    private void setAllFilesAccess(int mode) {
        AppOpsManager appOps = mActivity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                mActivity.getPackageName(), mode);
    }

    @Test
    public void startInitsTheEngineThenShowsTheViewFullscreen() {
        String files = mActivity.getFilesDir().getAbsolutePath();
        // Create alone sends exactly one line: nativeInit with the assets name and the absolute
        // files directory.
        assertEquals(List.of("nativeInit assets " + files), engine());
        assertTrue(mActivity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        int flags = mActivity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        mController.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        WindowInsetsController insets = mActivity.getWindow().getDecorView().getWindowInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // No status or navigation bit among the requested visible types means both bars are
        // hidden.
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                insets.getSystemBarsBehavior());
    }

    @Test
    public void lifecycleReachesTheEngineAndResumeTellsOnlyGrantedAccess() {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        mController.start().resume();
        mController.pause();
        // Drops the lines from the first resume and pause, so the checks below see only what
        // follows.
        engine();

        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        mController.resume();
        // With access ignored, resume sends nativeResume alone and no permission result.
        assertEquals(List.of("nativeResume"), engine());

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        mController.pause().resume();
        // With access allowed, the permission result comes before nativeResume.
        assertEquals(List.of("nativePause", "nativeOnFilePermissionResult true", "nativeResume"),
                engine());

        mController.pause().stop().destroy();
        // Stop sends nothing, while pause and destroy each send one line.
        assertEquals(List.of("nativePause", "nativeDestroy"), engine());
    }

    @Test
    public void rendererSendsDensityBeforeSurfaceThenSizeAndFrames() {
        engine();
        // The renderer is read from the private mRenderer field and called directly with null GL
        // arguments, in the order a GL thread would call it.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(mView, "mRenderer");
        // The log was just cleared, so the density line comes from onSurfaceCreated, ahead of
        // nativeSurfaceCreated.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        // Robolectric's default screen is mdpi, density 1.
        assertEquals(List.of("nativeSetDisplayDensity 1", "nativeSurfaceCreated",
                "nativeSurfaceChanged 640 480", "nativeDrawFrame"), engine());
    }

    /**
     * Builds an event from pointers given as {id, x, y}, with pointer indexes in argument order;
     * for example, {5, 30, 40} is pointer id 5 at (30, 40).
     */
    private static MotionEvent touch(int action, float[]... pointers) {
        int count = pointers.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchReportsEachGestureStep() {
        engine();
        float[] finger = {0, 10, 20};
        assertTrue(mView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, finger)));
        mView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{0, 11, 22}));
        mView.onTouchEvent(touch(MotionEvent.ACTION_UP, new float[]{0, 12, 24}));
        mView.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, finger));
        // Each line carries the pointer id, then x and y, while cancel carries no pointer.
        assertEquals(List.of("nativeTouchDown 0 10 20", "nativeTouchMove 0 11 22",
                "nativeTouchUp 0 12 24", "nativeTouchCancel"), engine());
    }

    @Test
    public void secondPointerReportsTheActingPointerAndMoveReportsBoth() {
        float[] first = {0, 10, 20};
        float[] second = {5, 30, 40};
        mView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, first));
        // Discards the first finger's down line so only the second-pointer steps are checked.
        engine();
        // Pointer index 1 in the action's index bits makes the second pointer, id 5, the acting
        // one, so the down line reports id 5 at (30, 40).
        int secondDown = MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        mView.onTouchEvent(touch(secondDown, first, second));
        mView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, first, second));
        // With no index bits the acting pointer is index 0, so the up line reports id 0, while the
        // move before it gives one line per pointer.
        mView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, first, second));
        assertEquals(List.of("nativeTouchDown 5 30 40", "nativeTouchMove 0 10 20",
                "nativeTouchMove 5 30 40", "nativeTouchUp 0 10 20"), engine());
    }

    @Test
    public void filePermissionResultTellsTheEngine() {
        engine();
        String[] permissions = {"android.permission.MANAGE_EXTERNAL_STORAGE"};
        // Under request code 1001, granted maps to true and denied maps to false.
        mActivity.onRequestPermissionsResult(1001, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        mActivity.onRequestPermissionsResult(1001, permissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("nativeOnFilePermissionResult true",
                "nativeOnFilePermissionResult false"), engine());
    }

    @Test
    public void emptyFilePermissionResultIsDeniedAndOtherCodesAreIgnored() {
        engine();
        // An empty result under code 1001 counts as denied, and the granted call with code 7 logs
        // nothing.
        mActivity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        mActivity.onRequestPermissionsResult(7, new String[]{"x"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("nativeOnFilePermissionResult false"), engine());
    }

    @Test
    public void orientationLocksPortraitOrLandscapeAndUnlocksOnAnythingElse() {
        BudoActivity.setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        BudoActivity.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        // The empty string unlocks the orientation to unspecified.
        BudoActivity.setOrientation("");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                mActivity.getRequestedOrientation());
    }

    @Test
    public void keepScreenOnSetsThenClearsTheFlag() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // setKeepScreenOn is static and sets or clears FLAG_KEEP_SCREEN_ON on the activity's
        // window.
        BudoActivity.setKeepScreenOn(true);
        assertTrue((mActivity.getWindow().getAttributes().flags & keepOn) != 0);
        BudoActivity.setKeepScreenOn(false);
        assertEquals(0, mActivity.getWindow().getAttributes().flags & keepOn);
    }
}
