/*
 * Unity activity that extends MainActivity with full-screen and display-cutout setup, a notch size
 * for the game to read, a one-shot launch URI, helpers to install an APK and save a gallery image,
 * and screen-size reports to Unity. onCreate installs the insets listener, captures the intent
 * URI, loads a native library and schedules a periodic job. The insets listener and the
 * screen-size check send messages to the Unity object "_GameCore". Both the listener and
 * onConfigurationChanged skip their work while the inherited activity_paused flag is set.
 */
package com.tencent.supernba2024;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.ihoc.mgpa.notch.NotchManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameActivity extends MainActivity {
    private static String TAG = "GameActivity";
    /**
     * Width in pixels of the wider unsafe side margin, written by the insets listener. It stays 0
     * until the first insets arrive, and below Lollipop it is never set.
     */
    private int notchSize = 0;
    /**
     * Launch URI waiting to be taken by GetUrlSchemeInfo; an empty string means there is none.
     */
    private String urlScheme = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNotch();
        RefreshUrlSchemeInfo();

        System.loadLibrary("ThreadTimeProfile");

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName jobService = new ComponentName(this, WakeupJobService.class);
        // Job id 1 runs WakeupJobService every 15 minutes when any network is available. Because
        // persisted is false, the job is not kept across reboots. Scheduling the same id again on
        // each onCreate replaces the earlier job.
        JobInfo jobInfo = new JobInfo.Builder(1, jobService)
                .setPeriodic(15 * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .build();
        int result = jobScheduler.schedule(jobInfo);
        // Only success is logged; a failed schedule is ignored.
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.d("JobScheduler", "Task scheduled");
        }
    }

    public int GetNotchSize()
    {
        return notchSize;
    }

    public void initNotch() {
        Log.d(TAG, "initNotch");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // ORs the flags into the current visibility so earlier flags are kept, while hiding
            // the navigation and status bars.
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Short-edges mode lets content extend into the cutout on Android P and later.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // A failure here is printed, and the listener below is still installed.
                NotchManager.getInstance().createNotchSupport(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mUnityPlayer.setOnApplyWindowInsetsListener((v, insets) -> {
                // While paused, the insets are returned untouched, so notchSize and Unity keep
                // their last values.
                if (activity_paused) {
                    return insets;
                }
                boolean hasNotch = NotchManager.getInstance().hasNotchSupport(getApplicationContext(), insets);
                Log.d(TAG, "NotchInfo: " + NotchManager.getInstance().getNotchInfo());
                Rect rect = NotchManager.getInstance().getSafeDisplay(getApplicationContext(), insets);
                int[] realSize = NotchManager.getInstance().getDisplayRealSize(getApplicationContext());
                int leftSafeMargin = rect.left;
                // Each margin is the distance from the safe rect to a screen edge, measured
                // against the real display width, and the larger margin becomes notchSize.
                // Example: a real width of 2400 with safe left 80 and right 2400 gives margins 80
                // and 0, so notchSize is 80.
                int rightSafeMargin = realSize[0] - rect.right;
                if (leftSafeMargin <= rightSafeMargin) {
                    notchSize = rightSafeMargin;
                } else {
                    notchSize = leftSafeMargin;
                }
                Log.d(TAG, "rect: " + realSize[0] + "  " + realSize[1]);
                Log.d(TAG, "notchSize: " + notchSize);
                String data = String.format("%s %s %s %s %s %s %s", hasNotch,
                        rect.width(), rect.height(), rect.top, rect.bottom, rect.left, rect.right);
                Log.d(TAG, "notchInfoData: " + data);
                // Sends the real width, the real height and the safe rect's left and right, joined
                // by '|', for example "2400|1080|80|2400".
                UnityPlayer.UnitySendMessage("_GameCore", "OnResolutionChange",
                        realSize[0] + "|" + realSize[1] + "|" + rect.left + "|" + rect.right);
                return insets;
            });

        } else
            Log.d(TAG, "NotchInfo: Not Support Notch");
    }

    /**
     * Hands the stored URI out once. The field is cleared after it is read, so a second call
     * returns an empty string until RefreshUrlSchemeInfo stores another URI.
     */
    public String GetUrlSchemeInfo()
    {
        Log.d(TAG, "GetUrlSchemeInfo:" + urlScheme);
        String result = urlScheme;
        urlScheme = "";
        return result;
    }

    void RefreshUrlSchemeInfo()
    {
        Uri uri = getIntent().getData();
        if(uri != null)
        {
            String data = uri.toString();
            if (data != "")
            {
                urlScheme = data;
                // Clearing the intent's data stops the same URI from being captured again if this
                // runs again on the same intent.
                getIntent().setData(null);
                Log.d(TAG, "RefreshUrlSchemeInfo:" + urlScheme);
            }
        }
        else
        {
            Log.d(TAG, "uri is null");
        }
    }

    /**
     * Starts the system installer for an APK under the external storage root, with the Context
     * passed as an Object. Returns 0 once the activity starts; -1 for a null context, an empty
     * path or a missing file; -2 for a path outside external storage; and -3 if startActivity
     * throws. An object that is not a Context fails the cast with a ClassCastException instead of
     * returning a code.
     */
    public static int installAPK(String path, Object object) {
        Context context = (Context) object;
        if (context == null) {
            Log.e(TAG, "installAPK the context is null");
            return -1;
        }

        if (null == path || 0 == path.length()) {
            return -1;
        }

        if (!isFileExist(path)) {
            return -1;
        }

        File file = new File(path);
        if (!path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            Log.d(TAG, "we don't support install path=" + path);
            return -2;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        int targetVersion = context.getApplicationInfo().targetSdkVersion;
        Log.d(TAG, "targetVersion=" + targetVersion);
        if (targetVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName()
                    + ".ApolloFileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }

        return 0;
    }

    /**
     * 判断文件是否存在。
     *
     * @param strFile 文件名
     * @return true 存在 false 不存在
     */
    public static boolean isFileExist(String strFile) {
        File file = new File(strFile);

        // A directory at the path also returns false.
        return file.exists() && file.isFile();
    }

    /**
     * Writes a quality-100 JPEG into the public Pictures directory as IMG_<yyyyMMdd_HHmmss>.jpg in
     * local time. Two saves in the same second share a name, so the second overwrites the first.
     * Nothing is written unless external storage is mounted; an error, such as bytes that are no
     * image, leaves no file and is only printed.
     */
    public static void saveImageToGallery(byte[] bytes, Object object) {
        // The object must be a Context. Decoding happens before the storage check, so it runs even
        // when nothing will be written.
        Context context = (Context) object;
        // 将 byte[] 数据转换成 Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // 设置要保存的文件名和存储路径
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
        
        try {
            if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                
                File storageDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
                File imageFile = new File(storageDir, imageFileName);

                try (OutputStream outputStream = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                    outputStream.flush();
                } catch (Exception e) {
                    // Removes the partial file before rethrowing to the outer catch, which only
                    // prints the error.
                    imageFile.delete();
                    throw e;
                }

                // 通知系统相册更新
                MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                
                // 插入数据到 MediaStore
                ContentValues values = new ContentValues();
                // The MediaStore entry points at the file by its absolute path; the result of the
                // insert is not checked.
                values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every resume reports the window size to Unity again, after MainActivity's resume handling
     * has run.
     */
    public void onResume() {
        super.onResume();
        CheckAndResetScreenResolution();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped while paused; onResume reports the size instead.
        if (!activity_paused) {
            getWindow().getDecorView().requestLayout();
            CheckAndResetScreenResolution();
        }
    }

    /**
     * Reads UnityPlayer.currentActivity instead of an instance, which lets the method be static; a
     * null current activity ends in the printed exception.
     */
    static void CheckAndResetScreenResolution() {
        try {
            final View decorView = UnityPlayer.currentActivity.getWindow().getDecorView(); 
            // Posting runs the read on the UI thread, so this method can be called from any
            // thread. It sends "width|height" in pixels, for example "2400|1080".
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage("_GameCore", "OnAndroidScreenSizeChange", decorView.getWidth() + "|" + decorView.getHeight()); // 通知 Unity 当前屏幕尺寸
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
