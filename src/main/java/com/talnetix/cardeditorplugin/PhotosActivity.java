/*
 * Lets the user pick one image or video with the system content picker, copies it into a directory
 * named by the launching intent, then reports back through CardEditorPlugin's static callbacks and
 * closes. onCreate reads the "type" and "storagePath" extras and starts the picker.
 * onActivityResult hands the returned URI to copyImageFromUri or copyVideoFromUri, and each of
 * those copies on its own background thread. Both copy methods end in exitToMain, which moves to
 * the UI thread to notify the callbacks and finish. The type field is set once in onCreate; it
 * picks the MIME filter and the copy routine, and it is passed on to the camera callback.
 */
package com.talnetix.cardeditorplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotosActivity extends Activity {
    private static final String LOGTAG = "DEBUG : PhotosActivity";
    /**
     * onActivityResult compares against this code so that results from any other request are
     * ignored.
     */
    private static final int REQUEST_PICK_MEDIA = 100;
    private int type;
    private String storagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the key is absent, and 0 means image; any other value, such as 1,
        // is treated as video.
        type = extras.getInt("type");
        storagePath = extras.getString("storagePath");

        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType(type == 0 ? "image/*" : "video/*");
        startActivityForResult(photoPickerIntent, REQUEST_PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_MEDIA) {
            // A cancelled or empty result finishes without going through exitToMain, so neither
            // callback is notified in that case.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri mediaUri = data.getData();

                if (type == 0) {
                    // Image selected
                    copyImageFromUri(mediaUri);
                } else {
                    // Video selected
                    copyVideoFromUri(mediaUri);
                }
            } else {
                // User cancelled or no media selected
                finish();
            }
        }
    }

    /**
     * Writes the picked image to storagePath/captured.jpg, replacing any earlier file, and reports
     * an empty thumbnail path whether the copy succeeds or fails.
     */
    private void copyImageFromUri(Uri imageUri) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Create the storage path directory
                    File storageDir = new File(storagePath);
                    if (!storageDir.exists()) {
                        // mkdir creates only the last path element, so if a parent directory is
                        // missing, the FileOutputStream below throws; the catch then logs the
                        // error and still exits.
                        storageDir.mkdir();
                    }

                    // Create output file
                    File outputFile = new File(storagePath, "captured.jpg");
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    // Copy from URI to file
                    try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
                            FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // Copies the stream in chunks of up to 4096 bytes and stops once read
                        // returns -1 at the end of the stream.
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        outputStream.flush();
                    }

                    exitToMain("");
                } catch (Exception e) {
                    Log.e(LOGTAG, "Failed to copy image: " + e.getMessage());
                    exitToMain("");
                }
            }
        })
                .start();
    }

    /**
     * Copies the picked video to storagePath/record.mp4, then tries to save one frame as
     * videoThumb.jpg. thumbImgP stays "" unless the thumbnail is fully written, so the callback
     * receives an empty path whenever any step fails.
     */
    private void copyVideoFromUri(Uri videoUri) {
        new Thread(new Runnable() {
            public void run() {
                String thumbImgP = "";
                try {
                    // Create the storage path directory
                    File storageDir = new File(storagePath);
                    if (!storageDir.exists()) {
                        storageDir.mkdir();
                    }

                    // Create output file
                    File outputFile = new File(storagePath, "record.mp4");
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    // Copy video from URI to file
                    try (InputStream inputStream = getContentResolver().openInputStream(videoUri);
                            FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        outputStream.flush();
                    }

                    try {
                        // Deleting first keeps a thumbnail from an earlier pick from staying on
                        // disk when generation fails this time.
                        File file = new File(storagePath, "videoThumb.jpg");
                        if (file.exists()) {
                            file.delete();
                        }
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap bitmap;
                        try {
                            // Reads the frame from the original content URI, not from the copied
                            // record.mp4.
                            retriever.setDataSource(PhotosActivity.this, videoUri);
                            bitmap = retriever.getFrameAtTime();
                        } finally {
                            // Releasing in finally frees the retriever even when setDataSource or
                            // getFrameAtTime throws.
                            retriever.release();
                        }
                        // A null frame ends early with the empty path, and the JPEG write is
                        // skipped.
                        if (bitmap == null) {
                            exitToMain(thumbImgP);
                            return;
                        }

                        try {
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                // Quality 80 on the 0–100 JPEG scale.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            }
                            // Set only after the stream has closed without throwing, so a partial
                            // write still reports an empty path.
                            thumbImgP = file.getPath();
                        } catch (Exception e) {
                            Log.e(
                                    LOGTAG,
                                    "Failed to generate video thumbnail: " + e.getMessage());
                        }
                    } catch (Exception e) {
                        Log.e(
                                LOGTAG,
                                "Failed to generate video thumbnail: " + e.getMessage());
                    }
                    exitToMain(thumbImgP);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Failed to copy video: " + e.getMessage());
                    exitToMain(thumbImgP);
                }
            }
        })
                .start();
    }

    /**
     * Called from the worker threads. Posting to the UI thread lets the callbacks and finish run
     * there. The photo callback fires first, then the camera callback with the type and thumbnail
     * path; each fires only if it is set.
     */
    private void exitToMain(final String thumbImgP) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (CardEditorPlugin.photoActivityCallback != null) {
                            CardEditorPlugin.photoActivityCallback.onPhotoActivityComplete();
                        }
                        if (CardEditorPlugin.cameraActivityCallback != null) {
                            CardEditorPlugin.cameraActivityCallback.onCameraActivityComplete(
                                    type, thumbImgP);
                        }
                        finish();
                    }
                });
    }

    /**
     * Non-static inner class, so every instance needs an enclosing PhotosActivity; isVideo starts
     * false and path starts empty.
     */
    public class ShowUIDataModel {
        public long thumbId;
        public Boolean isVideo = false;
        public String path = "";
        public Uri thumbUri;
        public Uri uri;
    }
}
