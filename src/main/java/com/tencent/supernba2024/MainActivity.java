/*
 * Base Unity activity that loads native plugins when the class loads, forwards each lifecycle and
 * result callback to GCloudAppLifecycle, and asks for runtime permissions one at a time.
 * RequestPermission collects the ungranted permissions into permissionNeeded, and
 * requestNextPermission asks for the entry at currentPermissionIndex. onRequestPermissionsResult
 * advances the index, then either shows a rationale dialog or asks for the next permission. The
 * dialog's settings button sets isReturningFromSettings so onResume continues the chain; its other
 * button continues the chain directly.
 */
package com.tencent.supernba2024;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.unity3d.player.UnityPlayer;
import com.vasd.pandora.srp.ScreenRecordAssistant;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {

    /**
     * Request code for the chained requests; results with any other code skip the chain logic.
     */
    private static final int PermissionRequestCode = 100;

    /**
     * Index into permissionNeeded. It is never reset, so a second RequestPermission call continues
     * from the old position against the rebuilt list.
     */
    private int currentPermissionIndex = 0;

    private boolean isReturningFromSettings = false;

    /**
     * Set in onPause before super and cleared in onResume before super, so code running during
     * those callbacks already sees the new state.
     */
    boolean activity_paused = false;

    private List<String> permissionNeeded = new ArrayList<String>();

    static {
        // Runs once when the class is loaded, before any activity instance exists, loading the
        // plugins in this order.
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("CrashSightPlugin");
        loadPluginByReflection("GPM");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("MSDKPIXCore");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("grobot");
        loadPluginByReflection("tersafe");
        loadPluginByReflection("tgpa");
        loadPluginByReflection("AkDelayWG");
    }

    /**
     * Tries PluginUtils.loadLibrary through reflection and, if any step throws an Exception, falls
     * back to System.loadLibrary. An Error thrown inside the invoked method reaches the fallback
     * wrapped in an InvocationTargetException. An Error such as UnsatisfiedLinkError from the
     * fallback itself is not caught here.
     */
    public static void loadPluginByReflection(String name)
    {
        try
        {
            Class<?> pluginUtils = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method loadLibrary = pluginUtils.getDeclaredMethod("loadLibrary", String.class);
            loadLibrary.invoke(pluginUtils, name);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                System.loadLibrary(name);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    private void RequestPermission(Activity context, List<String> permissions, int requestCode) {
        if (context == null || permissions == null) {
            return;
        }
        // The list is rebuilt from scratch; null entries are skipped, and only permissions that
        // are not yet granted are kept.
        permissionNeeded.clear();
        for (int i = 0; i < permissions.size(); i++) {
            String p = permissions.get(i);
            if (p == null) {
                continue;
            }

            int checkCall =
                    ContextCompat.checkSelfPermission(
                            context.getApplicationContext(), p);
            if (checkCall != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(p);
            }
        }
        // Starts the chain; an empty list requests nothing.
        requestNextPermission();
    }

    private void requestNextPermission() {
        // Once the index reaches the list size, the chain ends without any further request.
        if (currentPermissionIndex < permissionNeeded.size()) {
            requestPermissions(
                new String[]{permissionNeeded.get(currentPermissionIndex)}, PermissionRequestCode);
        }
    }

    /**
     * Checks against the current Unity activity, not this instance; returns true only for
     * PERMISSION_GRANTED.
     */
    public static boolean checkPermission(String permission) {
        int checkCall =
                ContextCompat.checkSelfPermission(
                        UnityPlayer.currentActivity.getApplicationContext(),
                        permission);
        if (checkCall != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static void requestPermission(String permission) {
        // Uses request code 22, so the result skips the chained handling in
        // onRequestPermissionsResult and only reaches the forwarded listeners.
        UnityPlayer.currentActivity.requestPermissions(new String[] {permission}, 22);
    }

    private void showPermissionRationalDialog(String permission) {
        Log.i("Unity", "showPermissionRationalDialog: " + permission);

        // Builds the dialog on the UI thread; its message is the string resource named exactly
        // like the permission.
        UnityPlayer.currentActivity.runOnUiThread(
            () -> {
                String resource = getStringResourceByName(permission);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(resource);
                builder.setTitle(com.unity3d.player.R.string.title);
                builder.setPositiveButton(com.unity3d.player.R.string.Setting,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        
                            // Opens this app's details screen; if that screen can't be started,
                            // the general settings screen opens instead.
                            try {
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                Uri uri = Uri.fromParts(
                                    "package",
                                    UnityPlayer.currentActivity.getPackageName(),
                                    null);
                                intent.setData(uri);
                                MainActivity.this.startActivity(intent);
                            }
                            catch (Exception e2) {
                                Intent settingsIntent = new Intent("android.settings.SETTINGS");
                                MainActivity.this.startActivity(settingsIntent);
                            }
                            // Set after launching, so the next onResume, on return from settings,
                            // asks for the next permission.
                            isReturningFromSettings = true;
                        }
                    });
                // 取消
                builder.setNegativeButton(com.unity3d.player.R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // user canceled.
                            requestNextPermission();
                        }
                    });
                builder.create().show();
            });
    }

    private String getStringResourceByName(String permission) {
        // Looks up a string resource whose name is the full permission text. An id of 0 means
        // there is none, so null is returned and no rationale dialog is shown for that permission.
        int resId = getResources().getIdentifier(permission, "string", getPackageName());
        if (resId != 0) {
            return getString(resId);
        }
        return null;
    }

    private void GCloudSDKRequestDynamicPermissions() {
        List<String> requestedPermissions = new ArrayList<String>();

        // These are checked at startup; only the ones reported as not granted are requested.
        requestedPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        requestedPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        requestedPermissions.add(Manifest.permission.INTERNET);
        requestedPermissions.add(Manifest.permission.WAKE_LOCK);

        RequestPermission(this, requestedPermissions, PermissionRequestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observers are registered by class name before onCreate is forwarded, so each of them
        // receives it.
        GCloudAppLifecycle.Instance.addObserverByName(
                "com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName(
                "com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName(
                "com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName(
                "com.tencent.grobot.gcloud.GRobotLifecycleListener");

        // Runs before GCloudAppLifecycle.onCreate, so the first request goes out before the
        // observers receive onCreate.
        GCloudSDKRequestDynamicPermissions();

        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);

        ScreenRecordAssistant.initScreenRecord(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        activity_paused = false;
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
        // Continues the chain after the user returns from the settings screen opened by the
        // rationale dialog.
        if (isReturningFromSettings) {
            requestNextPermission();
            isReturningFromSettings = false;
        }
    }

    @Override
    public void onPause() {
        activity_paused = true;
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);

        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        GCloudAppLifecycle.Instance.onRequestPermissionsResult(
                requestCode, permissions, grantResults);

        ScreenRecordAssistant.onRequestPermissionsResult(
            requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionRequestCode:
                // Advanced before the grant check, so each answer, granted or not, moves the chain
                // on by one.
                currentPermissionIndex++;

                // Empty results, as when a request is interrupted, advance the index without
                // asking for the next permission.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        String resource = getStringResourceByName(permissions[i]);
                        boolean rational =
                                UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(
                                        permissions[i]);
                        // Each chained request carries one permission, so the loop runs once and
                        // index 0 holds that permission's result. A denial that has a named
                        // resource and allows a rationale shows the dialog, which continues the
                        // chain later; any other result asks for the next permission at once.
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED
                                && resource != null
                                && rational) {
                            showPermissionRationalDialog(permissions[i]);
                        } else {
                            // 请求该列表下的下一个权限。
                            requestNextPermission();
                        }
                    }
                }
            break;
        }
    }
}
