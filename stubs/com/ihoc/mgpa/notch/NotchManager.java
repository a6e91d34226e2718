// Small working replacement for the notch SDK, from Android's own DisplayCutout: the safe part of
// the real display that the window insets leave, in real-display pixels.
package com.ihoc.mgpa.notch;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class NotchManager {
    private static final NotchManager INSTANCE = new NotchManager();

    private String notchInfo = "no insets seen";

    public static NotchManager getInstance() {
        return INSTANCE;
    }

    /** Android's DisplayCutout needs no vendor set-up: this only forgets the last notch seen. */
    public void createNotchSupport(Context context) {
        notchInfo = "no insets seen";
    }

    public boolean hasNotchSupport(Context context, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        notchInfo = cutout == null ? "no cutout" : "cutout " + cutout.getBoundingRects();
        return cutout != null;
    }

    public String getNotchInfo() {
        return notchInfo;
    }

    public Rect getSafeDisplay(Context context, WindowInsets insets) {
        int[] size = getDisplayRealSize(context);
        Rect safe = new Rect(0, 0, size[0], size[1]);
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            safe.left += cutout.getSafeInsetLeft();
            safe.top += cutout.getSafeInsetTop();
            safe.right -= cutout.getSafeInsetRight();
            safe.bottom -= cutout.getSafeInsetBottom();
        }
        return safe;
    }

    public int[] getDisplayRealSize(Context context) {
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getRealSize(size);
        return new int[] {size.x, size.y};
    }
}
