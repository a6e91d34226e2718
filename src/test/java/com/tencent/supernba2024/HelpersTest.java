/*
 * Checks three small helpers under Robolectric. The wake-up job service finishes at once without
 * asking to be rescheduled, and AndroidJavaHelper picks a display mode id for a target refresh
 * rate and reports the highest rate. FileStreamNative accepts the activity's asset manager.
 */
package com.tencent.supernba2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Display;

import com.tencent.supernba2021.FileStreamNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/** The wake-up job, the refresh-rate helper and the native asset manager (jobs 10, 11 and 12). */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    /**
     * Mode ids are given in order from 1, so refreshRates[i] gets id i + 1; every mode is 320 by
     * 470 on the default display.
     */
    private static void modes(float... refreshRates) {
        Display.Mode[] modes = new Display.Mode[refreshRates.length];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = new Display.Mode(i + 1, 320, 470, refreshRates[i]);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    @Test
    public void theWakeupJobFinishesAtOnce() {
        WakeupJobService service = Robolectric.setupService(WakeupJobService.class);
        assertFalse(service.onStartJob(null));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertFalse(service.onStopJob(null));
    }

    @Test
    public void theModeNearestAtOrAboveTheTargetIsPicked() {
        modes(60, 90, 120);
        // With 60, 90 and 120 Hz, a target of 100 picks 120 (id 3) and 90 matches id 2 exactly;
        // 130 is above every mode and still gets the highest, id 3.
        assertEquals(3, AndroidJavaHelper.getModeIdByRefreshRate(activity, 100));
        assertEquals(2, AndroidJavaHelper.getModeIdByRefreshRate(activity, 90));
        assertEquals(3, AndroidJavaHelper.getModeIdByRefreshRate(activity, 130));
        assertEquals(120, AndroidJavaHelper.getMaxSupportedRefreshRate(activity), 0);

        AndroidJavaHelper.setPreferredDisplayMode(activity, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void withoutModesThereIsNoIdAndNeverLessThanSixty() {
        // No modes gives -1, and a display whose best mode is 50 Hz still reports 60.
        modes();
        assertEquals(-1, AndroidJavaHelper.getModeIdByRefreshRate(activity, 60));
        modes(30, 50);
        assertEquals(60, AndroidJavaHelper.getMaxSupportedRefreshRate(activity), 0);
    }

    @Test
    public void theAssetManagerIsHandedToTheNativeLibrary() {
        // Passes as long as the call does not throw.
        new FileStreamNative().SetNativeAssetManager(activity.getAssets());
    }
}
