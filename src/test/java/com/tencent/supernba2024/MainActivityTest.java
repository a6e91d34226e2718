/*
 * Checks that every activity lifecycle callback and result reaches the GCloud lifecycle hub and
 * the screen recorder, as seen in their logs, and how the activity asks for its permissions. At
 * start it asks for network state, Wi-Fi state, internet and wake lock in that order, one
 * permission per request with code 100, skipping any already granted, and each answer leads to the
 * next ask. A denial with rationale shows a dialog whose buttons either ask for the next
 * permission at once or open the app's settings and ask on return; an empty answer ends the queue.
 * The static check and request helpers work outside the queue, with code 22.
 */
package com.tencent.supernba2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Lifecycle forwarding and the permission requests (jobs 2, 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NETWORK = Manifest.permission.ACCESS_NETWORK_STATE;
    private static final String WIFI = Manifest.permission.ACCESS_WIFI_STATE;
    private static final String INTERNET = Manifest.permission.INTERNET;
    private static final String WAKE_LOCK = Manifest.permission.WAKE_LOCK;

    private final ActivityController<GameActivity> controller =
            Robolectric.buildActivity(GameActivity.class);

    /** The system's answer to the pending permission request, one result per permission asked. */
    private static void answer(Activity activity, int... results) {
        // Robolectric turns a permission request into an intent started for result; taking it here
        // means each request is answered once, and a later peek that gives null shows nothing new
        // was asked.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (results.length == 0) {
            // No results stands for a cancelled request: the names are emptied too, so both arrays
            // are empty.
            names = new String[0];
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Answering against the same intent routes the result to the activity's permission
        // callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static boolean logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private String asked() {
        // This is the last request made, even one already answered, so on its own it cannot show
        // that a new ask happened.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(1, request.requestedPermissions.length);
        return request.requestCode + " " + request.requestedPermissions[0];
    }

    private void deny(String permission, boolean rationale) {
        // Set before the answer so the rationale flag is in place when the denial is handled.
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        answer(controller.get(), PackageManager.PERMISSION_DENIED);
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyLifecycleCallbackReachesTheSdk() {
        GameActivity activity = controller.setup().get();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
        controller.newIntent(new Intent("again")).pause().stop().restart().destroy();

        for (String event : new String[] {"onCreate", "onStart", "onResume", "onPause", "onStop",
                "onRestart", "onDestroy", "onNewIntent", "onActivityResult 7 -1",
                "onRequestPermissionsResult 100 [" + NETWORK + "] [0]"}) {
            // Matched by prefix, as every entry ends with the observer list and onNewIntent also
            // carries the intent; -1 is RESULT_OK and [0] is PERMISSION_GRANTED.
            assertTrue(event, logged("GCloudAppLifecycle", event));
        }
        assertTrue(logged("ScreenRecordAssistant", "onActivityResult 7 -1"));
        assertTrue(logged("ScreenRecordAssistant", "onRequestPermissionsResult 100 [" + NETWORK + "] [0]"));
    }

    @Test
    public void eachResultAsksTheNextUngrantedPermission() {
        // Wi-Fi state is granted beforehand, so after the network denial the queue skips it and
        // asks for internet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WIFI);
        controller.setup();
        assertEquals("100 " + NETWORK, asked());
        deny(NETWORK, false);
        assertEquals("100 " + INTERNET, asked());
        answer(controller.get(), PackageManager.PERMISSION_GRANTED);
        assertEquals("100 " + WAKE_LOCK, asked());
        answer(controller.get(), PackageManager.PERMISSION_GRANTED);
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
        // A denial without rationale shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDenialWithRationaleShowsTheDialogAndOkAsksTheNext() {
        controller.setup();
        deny(NETWORK, true);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission needed", shadowOf(dialog).getTitle());
        assertEquals(controller.get().getString(R.string.android_permission_ACCESS_NETWORK_STATE),
                shadowOf(dialog).getMessage());
        // The positive button opens settings and the negative one, OK, goes on to the next
        // permission.
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("100 " + NETWORK, asked());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("100 " + WIFI, asked());
    }

    @Test
    public void settingsOpensTheAppDetailsAndTheNextIsAskedOnReturn() {
        controller.setup();
        deny(NETWORK, true);
        ShadowLooper.idleMainLooper();
        click(DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.tencent.supernba2024"), settings.getData());
        // Opening settings asks nothing new; the next permission is asked when the activity
        // resumes, and the second resume below leaves Wi-Fi as the last request.
        assertEquals("100 " + NETWORK, asked());

        controller.pause().resume();
        assertEquals("100 " + WIFI, asked());
        controller.pause().resume();
        assertEquals("100 " + WIFI, asked());
    }

    @Test
    public void anEmptyResultAsksNothingMore() {
        controller.setup();
        answer(controller.get());
        // This is still the request from setup: after an empty answer nothing new is started.
        assertEquals("100 " + NETWORK, asked());
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void theGameChecksAndRequestsPermissionsOutsideTheQueue() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WIFI);
        controller.setup();
        assertTrue(MainActivity.checkPermission(WIFI));
        assertFalse(MainActivity.checkPermission(NETWORK));

        // An empty answer to the setup request ends the queue, so the camera request below is the
        // only new one.
        answer(controller.get());
        MainActivity.requestPermission(Manifest.permission.CAMERA);
        assertEquals("22 " + Manifest.permission.CAMERA, asked());
        answer(controller.get(), PackageManager.PERMISSION_GRANTED);
        // The grant does not restart the queue: code 22 stays the last request and nothing further
        // is pending.
        assertEquals("22 " + Manifest.permission.CAMERA, asked());
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
    }
}
