/*
 * Drives a GameActivity under Robolectric and checks what it tells the game and what its helpers
 * do. It covers the notch size and safe area taken from window insets, screen-size reports, the
 * one-time launch URL, starting the APK installer and saving a picture to the gallery. Messages
 * meant for the game are read back through sentToGame from the entries that
 * UnityPlayer.UnitySendMessage logs under the tag "Unity". Several tests pause the activity and
 * then expect no message at all, so reports are only expected while it is resumed.
 */
package com.tencent.supernba2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What GameActivity tells the game and does for it (jobs 5 to 9). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity; setup()
     * takes it through create, start and resume.
     */
    private final ActivityController<GameActivity> controller =
            Robolectric.buildActivity(GameActivity.class);

    /** What the game's "_GameCore" object got, from the Unity stand-in's log. */
    private static List<String> sentToGame() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        // This empties the log for every tag, not only "Unity", so the next call returns only what
        // was sent after this one; the tests call it once after setup just to drop the start-up
        // messages.
        ShadowLog.clear();
        return messages;
    }

    private static WindowInsets cutout(int left, int right) {
        // Only the left and right safe insets are set, with top and bottom zero and no bounding
        // rectangles.
        DisplayCutout cutout = new DisplayCutout(Insets.of(left, 0, right, 0), null, null, null, null);
        return new WindowInsets.Builder().setDisplayCutout(cutout).build();
    }

    @Test
    public void insetsSetTheNotchSizeAndTellTheGame() {
        GameActivity activity = controller.setup().get();
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        sentToGame();

        unityView.dispatchApplyWindowInsets(cutout(0, 30));
        assertEquals(30, activity.GetNotchSize());
        // Worked numbers on the default 320 by 470 screen: a right inset of 30 gives notch size 30
        // and a safe span from 0 to 320 - 30 = 290, sent as width|height|left|right; below, insets
        // 40 and 10 give 40 and a span from 40 to 310, so in both cases the expected notch size is
        // the larger side.
        assertEquals(List.of("_GameCore OnResolutionChange 320|470|0|290"), sentToGame());

        unityView.dispatchApplyWindowInsets(cutout(40, 10));
        assertEquals(40, activity.GetNotchSize());
        assertEquals(List.of("_GameCore OnResolutionChange 320|470|40|310"), sentToGame());

        // Once paused, new insets are ignored: the notch size stays at 40 and nothing is sent.
        controller.pause();
        unityView.dispatchApplyWindowInsets(cutout(0, 60));
        assertEquals(40, activity.GetNotchSize());
        assertEquals(List.of(), sentToGame());
    }

    @Test
    public void theScreenSizeIsSentOnResumeAndOnChangesWhileActive() {
        controller.setup();
        // Sizes are sent as width|height, and the resume in setup sends the first one.
        assertTrue(sentToGame().contains("_GameCore OnAndroidScreenSizeChange 320|470"));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Runs work posted to the main looper, so a report queued by the configuration change is
        // in the log before it is read; "+land" turns the screen to 470 by 320.
        ShadowLooper.idleMainLooper();
        assertTrue(sentToGame().contains("_GameCore OnAndroidScreenSizeChange 470|320"));

        controller.pause();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), sentToGame());
    }

    @Test
    public void theLaunchUrlIsReadOnce() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite?room=7"));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        // The data URI is cleared from the launch intent, and the URL comes back only on the first
        // call, then as the empty string.
        assertNull(activity.getIntent().getData());
        assertEquals("game://invite?room=7", activity.GetUrlSchemeInfo());
        assertEquals("", activity.GetUrlSchemeInfo());

        assertEquals("", Robolectric.buildActivity(GameActivity.class).setup().get().GetUrlSchemeInfo());
    }

    @Test
    public void installApkStartsTheInstallerOrSaysItCannot() throws Exception {
        GameActivity activity = controller.setup().get();
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        // The external storage directory may not exist yet under Robolectric; one byte is enough,
        // as only the intent is checked.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});

        assertEquals(0, GameActivity.installAPK(apk.getPath(), activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The flags must match exactly: a new task plus read permission on the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        // The file is exposed through the app's file provider, with the external storage root
        // appearing as the "external" path segment.
        assertEquals(Uri.parse("content://com.tencent.supernba2024.ApolloFileprovider/external/update.apk"),
                intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that nothing resolves; no installer is registered, so installAPK reports
        // -3.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(-3, GameActivity.installAPK(apk.getPath(), activity));
    }

    @Test
    public void installApkRefusesAFileItCannotInstall() throws Exception {
        GameActivity activity = controller.setup().get();
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        File apk = new File(storage, "update.apk");
        Files.write(apk.toPath(), new byte[] {1});

        // -1 covers a null context, an empty path, a file that does not exist and a directory.
        assertEquals(-1, GameActivity.installAPK(apk.getPath(), null));
        assertEquals(-1, GameActivity.installAPK("", activity));
        assertEquals(-1, GameActivity.installAPK(new File(storage, "missing.apk").getPath(), activity));
        assertEquals(-1, GameActivity.installAPK(storage.getPath(), activity));
        // -2 is for an existing file in the JVM temp directory, outside external storage.
        assertEquals(-2, GameActivity.installAPK(File.createTempFile("outside", ".apk").getPath(), activity));
    }

    @Test
    public void aPictureIsSavedToTheGalleryOnlyWhenStorageIsMountedAndTheBytesAreAnImage() throws Exception {
        GameActivity activity = controller.setup().get();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        GameActivity.saveImageToGallery(png.toByteArray(), activity);
        assertEquals(0, pictures.listFiles().length);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // By default Robolectric's BitmapFactory makes a bitmap even from bytes that are no image;
        // turning that off lets the three junk bytes fail to decode, so nothing is written.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        GameActivity.saveImageToGallery(new byte[] {1, 2, 3}, activity);
        assertEquals(0, pictures.listFiles().length);

        GameActivity.saveImageToGallery(png.toByteArray(), activity);
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        // The name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG input is stored re-encoded as
        // JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The same absolute path goes to the media scanner and, as the DATA column, into the first
        // insert into the external images table.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved[0].getAbsolutePath(), insert.getContentValues().get(MediaStore.Images.Media.DATA));
        assertEquals("image/jpeg", insert.getContentValues().get(MediaStore.Images.Media.MIME_TYPE));
    }
}
