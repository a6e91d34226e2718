// Stand-in for the screen-recording SDK, which is not rebuilt here: it logs the activity that it is
// set up with and the results that reach it.
package com.vasd.pandora.srp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class ScreenRecordAssistant {
    private static final String TAG = "ScreenRecordAssistant";

    public static void initScreenRecord(Activity activity) {
        Log.i(TAG, "initScreenRecord " + activity.getLocalClassName());
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
