/*
 * The start: plays the device's part for BudoActivity under Robolectric, Android's host here, with
 * the Android log on the console. Run it with `mvn -q test -Dtest=BudoLauncher`; a plain `mvn test`
 * does not. It starts the activity as the launcher would, calls the view's renderer as the GL
 * thread would (Robolectric has no EGL), then pauses and destroys the activity.
 */
package com.pridadex.app_09_typescript_hello;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BudoLauncher {

    @Test
    public void start() {
        // A device has external storage, which onResume's all-files-access check reads.
        ShadowEnvironment.addExternalDir("external");
        ShadowLog.stream = System.out;

        ActivityController<BudoActivity> controller =
                Robolectric.buildActivity(BudoActivity.class).create().start().resume().visible();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        BudoView view = (BudoView) content.getChildAt(0);

        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(null);
        }

        controller.pause().stop().destroy();
    }
}
