/*
 * Launches the app the way the system would: it finds the launcher activity through the package
 * manager's launch intent, builds it with that intent and takes it to resumed. It then checks what
 * the start sets up: a UnityPlayer as the content view, the lifecycle observers and the screen
 * recorder, and the first permission request. It also checks the full-screen window flags with
 * short-edge cutout mode and the periodic wake-up job.
 */
package com.tencent.supernba2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the launcher activity that the manifest names, created and resumed as the system
 * would (job 1). With -Drobolectric.logging=stdout it shows what the launch does.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails with ClassCastException if the manifest's launcher class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(activity.isResumed());

        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        // GCloudAppLifecycle logs its observers with each event and keeps them in insertion order,
        // so this first entry, from onCreate, shows that all four were added in this order before
        // onCreate was forwarded.
        assertEquals("onCreate -> [com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle, "
                        + "com.tencent.gcloud.GCloudAppLifecycleListener, "
                        + "com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle, "
                        + "com.tencent.grobot.gcloud.GRobotLifecycleListener]",
                ShadowLog.getLogsForTag("GCloudAppLifecycle").get(0).msg);
        // getLocalClassName drops the app's package name, so this also shows the launcher is
        // GameActivity.
        assertEquals("initScreenRecord GameActivity", ShadowLog.getLogsForTag("ScreenRecordAssistant").get(0).msg);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, asked.requestedPermissions[0]);

        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The value is masked, so other visibility flags may be set as well.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(WakeupJobService.class.getName(), job.getService().getClassName());
        // 15 minutes is the shortest period that JobScheduler accepts for a periodic job.
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertFalse(job.isPersisted());
        System.out.println("Launched " + launcher.getName() + ", asked for " + asked.requestedPermissions[0]
                + ", scheduled " + job);
    }
}
