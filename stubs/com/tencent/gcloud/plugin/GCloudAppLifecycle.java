// Stand-in for the GCloud SDK's lifecycle hub, which is not rebuilt here: its observers are SDK
// services (sign-in, reporting, a help bot). It keeps the observers' names and logs each event.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lifecycle calls only write a log line naming the event and the observer names; nothing reaches
 * the observers, and the activity, saved state and result data are not used. A name added twice is
 * kept once, in order of first addition.
 */
public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private static final String TAG = "GCloudAppLifecycle";

    private final Set<String> observers = new LinkedHashSet<String>();

    public void addObserverByName(String name) {
        observers.add(name);
    }

    private void event(String event) {
        Log.i(TAG, event + " -> " + observers);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        event("onCreate");
    }

    public void onStart() {
        event("onStart");
    }

    public void onResume() {
        event("onResume");
    }

    public void onPause() {
        event("onPause");
    }

    public void onStop() {
        event("onStop");
    }

    public void onRestart() {
        event("onRestart");
    }

    public void onDestroy() {
        event("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        event("onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        event("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        event("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
