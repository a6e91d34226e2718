/*
 * Static helpers that read the default display's supported modes and apply one to an activity's
 * window. getModeIdByRefreshRate picks a mode id for a target rate, and that id can be passed to
 * setPreferredDisplayMode. getMaxSupportedRefreshRate reports the highest rate, never below 60.
 * Each method catches its own exceptions and falls back to its starting value.
 */
package com.tencent.supernba2024;

import android.app.Activity;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class AndroidJavaHelper {
    /**
     * Prefers the nearest mode at or above the target, and otherwise the nearest one below it.
     * Example: with modes 60, 90 and 120, a target of 100 gives the 120 mode (diff 20); a target
     * of 144 makes every diff negative, so the 120 mode (distance 24) wins. Returns -1 when there
     * are no modes or on an error.
     */
    public static int getModeIdByRefreshRate(Activity activity, float targetRefreshRate) {
        int modeId = -1;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode[] modes = display.getSupportedModes();

            float minDiffAbove = Float.MAX_VALUE;
            float minDiffBelow = Float.MAX_VALUE;

            int closestAboveModeId = -1;
            int closestBelowModeId = -1;

            for (Display.Mode mode : modes) {
                float refreshRate = mode.getRefreshRate();
                float diff = refreshRate - targetRefreshRate;

                // Strict < keeps the first mode seen when two modes tie on distance.
                if (diff >= 0 && diff < minDiffAbove) {
                    minDiffAbove = diff;
                    closestAboveModeId = mode.getModeId();
                } else if (diff < 0 && Math.abs(diff) < minDiffBelow) {
                    minDiffBelow = Math.abs(diff);
                    closestBelowModeId = mode.getModeId();
                }
            }

            modeId = (closestAboveModeId != -1) ? closestAboveModeId : closestBelowModeId;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return modeId;
    }

    public static void setPreferredDisplayMode(Activity activity, int modeId) {

        try {
            // The window attributes are changed on the UI thread, so this returns before the mode
            // is applied; failures inside the runnable are only logged.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {                        
                        Window window = activity.getWindow();
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.preferredDisplayModeId = modeId;
                        window.setAttributes(params);
                    }
                    catch (Exception e) {
                        Log.e("setPreferredDisplayMode", "Failed to set display mode", e);
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static float getMaxSupportedRefreshRate(Activity activity) {
        // Starting at 60 means the result is 60 even if every mode is slower.
        float maxRefreshRate = 60.0f;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode[] modes = display.getSupportedModes();

            for (Display.Mode mode : modes) {
                float refreshRate = mode.getRefreshRate();
                if (refreshRate > maxRefreshRate) {
                    maxRefreshRate = refreshRate;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return maxRefreshRate;
    }
}
