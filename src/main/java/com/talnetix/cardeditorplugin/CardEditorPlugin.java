/*
 * Holds one process-wide singleton that opens the editor, camera and photo-library screens, shows
 * loading and alert dialogs, and saves images, unzips archives and reads video rotation for a host
 * activity. Every operation goes through the static mainActivity, so the host must assign it
 * before calling anything. Results flow back through static callback fields that the launched
 * screens and the grid adapter read. The modal dialog is created once and reused by all three
 * alert paths. Saving an image may pause for a permission request and resume only when the host
 * forwards the result to onRequestPermissionsResult.
 */
package com.talnetix.cardeditorplugin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CardEditorPlugin {
    /**
     * Built eagerly when the class loads, so startTime records class-initialization time rather
     * than first use.
     */
    private static final CardEditorPlugin ourInstance = new CardEditorPlugin();

    /**
     * Precondition for every instance method: each one dereferences this activity, so calling any
     * of them while it is null throws.
     */
    public static Activity mainActivity;
    private long startTime = System.currentTimeMillis();
    private ProgressDialog hudView;

    /**
     * Stored by showCameraActivity and also used by showPhotoLib to send analytics events; it is
     * static, so a newer call replaces the previous listener.
     */
    public static CameraActivityCallback cameraActivityCallback;
    private AlertDialog myDialog;
    public interface CameraActivityCallback {
        void onCameraActivityComplete(int type, String path);
        void onCancel();
        void trackEvent(String eventName, String eventValue, String eventAction, String eventLabel, String eventCategory, String eventPage,
                        String isFirstVisit);
    }

    public static PhotoActivityCallback photoActivityCallback;
    public interface PhotoActivityCallback {
        void onPhotoActivityComplete();
    }

    /**
     * The OK handler reads this field at click time, so a later ShowAlertJustOk call replaces the
     * callback even for a dialog that is already showing.
     */
    public static AlertOkCallback alertOkCallback;
    public interface AlertOkCallback {
        void onAlertOkCallbackComplete();
    }

    /**
     * GridAdapter invokes this when a grid cell is tapped, passing that cell's model.
     */
    public static AdapterActivityCallback adapterActivityCallback;
    public interface AdapterActivityCallback {
        void onAdapterComplete(PhotosActivity.ShowUIDataModel model);
    }

    public static CardEditorPlugin getInstance() {
        return ourInstance;
    }

    private CardEditorPlugin() {

    }

    /**
     * Seconds since the singleton was created, computed in float and widened to double; for
     * example, 2500 ms elapsed returns 2.5.
     */
    public double timeSpent() {
        long endTime = System.currentTimeMillis();
        return (endTime - startTime) / 1000F;
    }

    public void showCardEditor() {
        Intent myIntent = new Intent(mainActivity, CardEditActivity.class);
        mainActivity.startActivity(myIntent);
    }

    /**
     * The callback is stored before the launch is posted to the UI thread, so the camera screen
     * can find it as soon as it starts; type and storagePath go to it as intent extras.
     */
    public void showCameraActivity(int type, String storagePath, CameraActivityCallback callback) {
        CardEditorPlugin.cameraActivityCallback = callback;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(mainActivity, CameraActivity.class);
                myIntent.putExtra("type", type);
                myIntent.putExtra("storagePath", storagePath);
                mainActivity.startActivity(myIntent);
            }
        });
    }

    /**
     * Unlike showCameraActivity, this starts the activity on the calling thread; type 0 logs the
     * photo-library event and any other value logs the video-library event.
     */
    protected void showPhotoLib(int type, String storagePath, PhotoActivityCallback callback) {
        CardEditorPlugin.photoActivityCallback = callback;
        Intent myIntent = new Intent(mainActivity, PhotosActivity.class);
        myIntent.putExtra("type", type);
        myIntent.putExtra("storagePath", storagePath);

        if (cameraActivityCallback != null) {
            String category = "mode";
            String page = "parents_section";
            if(type == 0) {
                cameraActivityCallback.trackEvent("nav_click", "button_clicked", "photo_library_button", "", category, page, "");
            } else {
                cameraActivityCallback.trackEvent("nav_click", "button_clicked", "video_library_button", "", category, page, "");
            }
        }

        mainActivity.startActivity(myIntent);
    }

    // show hud view
    public void showHud() {
        // The dialog is created lazily on the UI thread and reused until dismissHud clears it, so
        // all access to hudView happens on the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hudView == null) {
                    hudView = new ProgressDialog(mainActivity);
                    hudView.setTitle("Loading...");
                }
                hudView.show();
            }
        });
    }

    // dismiss hud view
    public void dismissHud() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(hudView != null) {
                    hudView.dismiss();
                }
                // Nulling the field makes the next showHud build a fresh dialog.
                hudView = null;
            }
        });
    }

    /**
     * Returns the video's rotation metadata as degrees, or 0 whenever it cannot be read.
     */
    public int getVideoRoration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (videoPath != null) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                // Paths starting with "http" are read as remote sources and sent with the fixed
                // request headers; anything else is treated as a local path.
                if (videoPath.startsWith("http")) {
                    retriever.setDataSource(videoPath, headers);
                } else {
                    retriever.setDataSource(videoPath);
                }
            }
            String rotation = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // A missing value, an unparsable number or a data-source error all end in the catch
            // block, which also returns 0.
            if(rotation.isEmpty()) {
                return 0;
            }

            Log.e("TAG","rotation"+rotation);
            return Integer.parseInt(rotation) ;// 视频旋转方向
        } catch (Exception e) {
            Log.e("TAG", "MediaMetadataRetriever exception " + e);
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // Runs on every path, including the early return of 0, so the retriever's native
                // resources are released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void openAnotherAppPackage(String packageName) {
        PackageManager packageManager = mainActivity.getPackageManager();
        if (checkAppExist(packageName)) {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // null when the package has no launcher activity.
            if (intent != null) {
                mainActivity.startActivity(intent);
            }
        } else {
            Toast.makeText(mainActivity, packageName+"no exist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any NameNotFoundException leaves packageInfo null, so an unknown package yields false.
     */
    private boolean checkAppExist(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mainActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        }
        return true;
    }


    // show ok alert
    public void ShowAlertJustOk(String title, String message, String okText, AlertOkCallback callback){
        // The same myDialog instance is shared with ShowAlert and with the permission-denied
        // dialog, so each call reconfigures the one dialog.
        if (myDialog==null){
            myDialog=new AlertDialog(mainActivity).builder();
        }
        CardEditorPlugin.alertOkCallback = callback;
        myDialog.setGone().setTitle(title).setMsg(message).setPositiveButton(okText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertOkCallback != null ) {
                    alertOkCallback.onAlertOkCallbackComplete();
                }
            }
        }).show();
    }

    /**
     * Both branches require all three permissions. On API 33 and above, READ_MEDIA_AUDIO takes the
     * place of WRITE_EXTERNAL_STORAGE.
     */
    private boolean checkPermissionFromDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private boolean checkImagePermissionFromDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above no storage permission is checked, so SaveImageToGallery goes
            // straight to saving.
            return true;
        } else {
            return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Remembers the directory across the asynchronous permission request so that
     * onRequestPermissionsResult can resume the save.
     */
    private String photoStPath;

    public void SaveImageToGallery(String stPath) {
        photoStPath = stPath;
        Log.i("SaveImage", "Start to Save Image to Gallery");
        if (!checkImagePermissionFromDevice()) {
            Log.i("SaveImage", "Ask for permission first!");
            // Request code 1 must match the case handled in onRequestPermissionsResult; otherwise
            // the save never resumes.
            ActivityCompat.requestPermissions(mainActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            startSaveColor(stPath);
        }
    }

    /**
     * Not an Activity callback itself, so the host activity has to forward its permission results
     * here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                Log.i("SaveImage", "Permission Result count : " + grantResults.length);

                // An empty results array, for example when the request is cancelled, is treated
                // the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSaveColor(photoStPath);

                } else {
                    Log.i("SaveImage", "Permission denied!");

                    if (myDialog == null) {
                        myDialog = new AlertDialog(mainActivity).builder();
                    }
                    myDialog.setGone().setTitle("Photos Access Denied. This app requires access to your Photos")
                            .setMsg("To grant access, go to \n Elmo Loves ABCs in Settings. \n" +
                                    " Toggle PHOTOS on.").setNegativeButton("Dismiss", null).
                            setPositiveButton("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the system's general application settings list rather
                                    // than this app's own page; a launch failure is only printed.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                    try {
                                        mainActivity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                }
            }
            break;
        }
    }

    /**
     * Inserts paint.png from the given directory into the device image store; a missing file is
     * only logged before the insert is attempted.
     */
    private void startSaveColor(String stPath) {
        Log.i("SaveImage", "Save to Photo Roll.");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = sdf.format(new Date(System.currentTimeMillis()));

        File file = new File(stPath, "paint.png");
        if (!file.exists()) {
            Log.d("SaveImage", "file is not exist paint.png");
        }
        try {
            // The display name is the formatted timestamp followed directly by "d_paint.png".
            String name = now + "d_paint.png";
            MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(), file.getAbsolutePath(), name, null);
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
            Log.d("SaveImage", "failed");
        }
    }

    /**
     * The positive button's listener does nothing of its own; the cancel button has no listener.
     */
    public void ShowAlert(String title, String message, String okText, String cancelText){
        if (myDialog==null){
            myDialog=new AlertDialog(mainActivity).builder();
        }
        myDialog.setGone().setTitle(title).setMsg(message).setNegativeButton(cancelText, null).setPositiveButton(okText
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    /**
     * Wraps unzip, turning an IOException into log output so that callers never see a failure.
     */
    public void unzipFile(String filePath, String destinationFolder) {
        File destinationDir = new File(destinationFolder);
        if(!destinationDir.exists() || !destinationDir.isDirectory()) {
            // mkdir creates only the final path level; missing parent directories for entries are
            // created later inside unzip.
            destinationDir.mkdir();
        }

        try {
            Log.d("UNZIP", "start unzip");
            unzip(new File(filePath), new File(destinationFolder));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("UNZIP", "unzip failed.");
        } finally {
            Log.d("UNZIP", "unzip success.");
        }
    }

    /**
     * Extracts each entry in stream order and throws on the first entry that fails. Files already
     * written remain on disk.
     */
    public void unzip(File zipFile, File targetDirectory) throws IOException {
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            // The trailing separator makes the prefix check exact: with a target of /a/out, an
            // entry resolving into /a/outside does not match /a/out/ and is rejected.
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // reject entries that would land outside the target directory
                if (!file.getCanonicalPath().startsWith(targetPath))
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                // A directory entry is itself the directory to ensure; a file entry needs its
                // parent, because archives may omit explicit directory entries.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                // Directory entries have no content, so nothing is written for them.
                if (ze.isDirectory())
                    continue;
                Log.d("UNZIP", "start unzip single file.");
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while (true) {
                        // Reset before each read so that an EOFException leaves -1 and ends the
                        // copy loop.
                        count = -1;
                        try {
                            count = zis.read(buffer);
                        } catch (EOFException e) {
                            // a truncated entry is treated as its end
                        }
                        if (count == -1)
                            break;
                        fout.write(buffer, 0, count);
                        Log.d("UNZIP", "write."+ count + " " + file.getAbsolutePath());
                    }
                    Log.d("UNZIP", "unzip success." + count + " " + file.getAbsolutePath());
                } finally {
                    Log.d("UNZIP", "close end single zip.");
                    // Closed per entry in finally, so a write failure still releases the file
                    // before the exception leaves unzip.
                    fout.close();
                }
            }
        } finally {
            // Closing the zip stream also closes the wrapped buffered and file streams.
            zis.close();
            Log.d("UNZIP", "end zip.");
        }
    }

}
