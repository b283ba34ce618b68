/*
 * Runs a full-screen camera screen that either takes one photo or records one video, chosen by the
 * "type" extra (0 photo, 1 video), writes the result under the "storagePath" extra and reports it
 * through CardEditorPlugin.cameraActivityCallback before finishing. onCreate wires the buttons
 * and, once permissions allow, setupCamera opens the camera and registers the activity as surface
 * callback so surfaceCreated and surfaceChanged start the preview. The orientation listener keeps
 * cameraDegree current, which feeds both the video orientation hint and the photo rotation in
 * onPictureTaken. stopCamera releases the recorder and camera and nulls camera, which onResume
 * uses as its signal to reopen.
 */
package com.talnetix.cardeditorplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
    private static final int REQUEST_PERMISSION_CODE = 1000;

    private static final String LOGTAG = "DEBUG : CameraActivity";

    private ImageButton closeBtn;
    private ImageButton captureBtn;
    private ImageButton flipBtn;
    /**
     * True from a successful record click until the stop click; the flashing runnable stops
     * rescheduling itself once it turns false.
     */
    boolean isRecording;
    private SurfaceView previewView;
    private ImageButton galleryBtn;
    private Camera camera;
    /**
     * Index passed to Camera.open; the flip button toggles it between 0 and 1 only.
     */
    int cameraId;
    Handler recordBtnFlashHandler;
    private AlertDialog myDialog;
    Timer cusTimer;
    private Camera.PictureCallback pictureCallback;
    OrientationEventListener orientationEventListener;
    /**
     * Starts at 0, which equals Surface.ROTATION_0; the listener only ever sets ROTATION_270 or
     * ROTATION_90.
     */
    int currentOrientation;
    private MediaRecorder mediaRecorder;
    /**
     * Filled by refreshCameraSize just before recording and passed to setVideoSize.
     */
    int videoWidth;
    int videoHeight;
    // 0: image ; 1: video
    int type;
    private String storagePath;
    /**
     * Last angle computed by setCameraDisplayOrientation; used as the recorder orientation hint
     * and to decide whether a photo is rotated.
     */
    int cameraDegree;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this order
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        myDialog = new AlertDialog(this).builder();

        captureBtn = findViewById(R.id.captureBtn);
        closeBtn = findViewById(R.id.closeBtn);
        flipBtn = findViewById(R.id.flipBtn);
        galleryBtn = findViewById(R.id.galleryBtn);
        previewView = findViewById(R.id.previewView);

        Bundle extra = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an intent without "type" runs in photo
        // mode.
        type = extra.getInt("type");
        storagePath = extra.getString("storagePath");

        if (CardEditorPlugin.cameraActivityCallback != null) {
            CardEditorPlugin.cameraActivityCallback.trackEvent("nav_click", "button_clicked",type == 0 ? "add_photo":"add_video", "", "mode", "parent_section", "");
        }

        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings 30–150 map to ROTATION_270 and 210–330 to ROTATION_90; readings near 0
                // or 180, and the unknown value -1, keep the previous orientation.
                if (orientation >= 30 && orientation <= 150) {
                    currentOrientation = Surface.ROTATION_270;
                } else if (orientation >= 210 && orientation <= 330) {
                    currentOrientation = Surface.ROTATION_90;
                }
                // Runs on every sensor update, including when camera is null after stopCamera;
                // setCameraDisplayOrientation still updates cameraDegree and skips the camera
                // call.
                setCameraDisplayOrientation(CameraActivity.this, cameraId, camera, currentOrientation);
            }
        };
        Log.i("CameraActivity", "canDetect : " + orientationEventListener.canDetectOrientation());

        // Default to back camera
        cameraId = 0;
        if (type == 1) {
            captureBtn.setImageResource(R.drawable.ab_record_up);
        }

        pictureCallback = this;

        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CardEditorPlugin.cameraActivityCallback != null) {
                    CardEditorPlugin.cameraActivityCallback.trackEvent("nav_click", "button_clicked",type == 0 ? "take_photo":"take_video", "", "mode", "parent_section", "");
                }
                if (type == 0) {
                    Log.i(LOGTAG, "Take photo...");
                    if (camera != null) {
                        // Only the JPEG callback is given, so the result arrives in
                        // onPictureTaken, which saves, reports and finishes.
                        camera.takePicture(null, null, pictureCallback);
                    }
                } else if (type == 1) {
                    if (!isRecording) {
                        isRecording = true;
                        flipBtn.setVisibility(View.INVISIBLE);
                        captureBtn.setImageResource(R.drawable.ab_record_down);
                        // The fixed name record.mp4 is also the path getVideoThumbnail reads
                        // later, so an older recording is deleted first.
                        File file = new File(storagePath, "record.mp4");
                        if (file.exists()) {
                            file.delete();
                        }

                        if (camera != null) {
                            Log.i(LOGTAG, "Prepare to record video file : " + file.getAbsolutePath());
                            // Picks videoWidth and videoHeight from the camera's sizes before they
                            // are handed to the recorder below.
                            refreshCameraSize();
                            // The camera must be unlocked before MediaRecorder.setCamera can use
                            // it; the failure branch locks it again for the preview.
                            camera.unlock();
                            // Without RECORD_AUDIO the video is recorded without sound.
                            boolean withAudio = ContextCompat.checkSelfPermission(CameraActivity.this,
                                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                            mediaRecorder = new MediaRecorder();
                            mediaRecorder.setCamera(camera);
                            // MediaRecorder requires sources before setOutputFormat and encoders
                            // and video size after it; reordering these calls makes the recorder
                            // throw IllegalStateException.
                            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                            if (withAudio) {
                                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                            }
                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                            if (withAudio) {
                                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                            }
                            Log.i(LOGTAG, "Record to : " + file.getAbsolutePath());
                            mediaRecorder.setOutputFile(file.getAbsolutePath());
                            // Uses the angle from the latest orientation update, so the file's
                            // rotation metadata matches how the device was held when recording
                            // started.
                            mediaRecorder.setOrientationHint(cameraDegree);
                            Log.i(LOGTAG, "Set video size " + videoWidth + ", " + videoHeight);
                            mediaRecorder.setVideoSize(videoWidth, videoHeight);

                            try {
                                mediaRecorder.prepare();
                                mediaRecorder.start();
                                // The flashing only begins after start succeeds, so a failed start
                                // leaves the static record icon.
                                startRecordBtnFlash();
                                Log.i(LOGTAG, "Recording started...");
                            } catch (IOException | RuntimeException e) {
                                Log.i(LOGTAG, "Failed to start recording!!!");
                                e.printStackTrace();
                                // Give the camera back and leave recording mode.
                                mediaRecorder.release();
                                camera.lock();
                                isRecording = false;
                                // Restores the flip button the same way onCreate decides it, by
                                // the number of cameras.
                                flipBtn.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.INVISIBLE);
                                captureBtn.setImageResource(R.drawable.ab_record_up);
                            }
                        }
                    } else {
                        isRecording = false;
                        Log.i(LOGTAG, "Stop record video...");
                        // Disabling capture keeps further clicks from reaching this handler while
                        // the recording is finalized and the activity finishes.
                        captureBtn.setEnabled(false);
                        flipBtn.setVisibility(View.VISIBLE);
                        // Passing true stops and releases the recorder, which completes record.mp4
                        // before its thumbnail is read on the next line.
                        stopCamera(true);
                        // Writes the thumbnail, reports it to the callback and finishes the
                        // activity.
                        copyImageToStorePath(storagePath + "/last_thumb.png");
                    }
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the recorder and camera before the cancel event and finish.
                stopCamera(true);
                if (CardEditorPlugin.cameraActivityCallback != null) {
                    CardEditorPlugin.cameraActivityCallback.trackEvent("nav_click", "button_clicked",type == 0 ? "close_add_photo":"close_add_video", "", "mode", "parent_section", "");
                }
                if (CardEditorPlugin.cameraActivityCallback != null) {
                    CardEditorPlugin.cameraActivityCallback.onCancel();
                }
                finish();
            }
        });

        // Hide flip btn if only one camera is detected
        if (Camera.getNumberOfCameras() > 1) {
            flipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // False leaves the recorder alone; flipping is only reachable when not
                    // recording, since the flip button is hidden then.
                    stopCamera(false);
                    cameraId = cameraId == 0 ? 1 : 0;
                    Log.i(LOGTAG, "Flip to camera " +  cameraId);
                    // setupCamera reopens on the new cameraId, and refreshCamera restarts the
                    // preview on the existing surface because surfaceCreated will not fire again
                    // for it.
                    setupCamera();
                    refreshCamera();
                }
            });
        } else {
            flipBtn.setVisibility(View.INVISIBLE);
        }

        // Listen for photo lib button click
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity finishes only when the photo library activity reports completion.
                CardEditorPlugin.getInstance().showPhotoLib(type, storagePath, new CardEditorPlugin.PhotoActivityCallback() {
                    @Override
                    public void onPhotoActivityComplete() {
                        finish();
                    }
                });
            }
        });

        // Open the camera if the device has one, asking for permissions first if needed
        if (Camera.getNumberOfCameras() > 0) {
            // Without every checked permission, the camera is opened only once CAMERA is granted,
            // by onRequestPermissionsResult or onResume.
            if (checkPermissionFromDevice()) {
                // All checked permissions are already granted, so the camera opens immediately.
                setupCamera();
            } else {
                requestPermissions();
            }
        }
    }

    /**
     * Extracts a frame from record.mp4, writes it as copy_thumb.jpg in storagePath and reports
     * that path with type 1; the thumbPath argument appears only in log messages.
     */
    private void copyImageToStorePath(String thumbPath){
        File storageFile = new File(storagePath);
        if (!storageFile.exists()){
            // mkdir creates only the last directory level of storagePath.
            storageFile.mkdir();
        }

        File finalImageFile = new File(storagePath, "copy_thumb.jpg");
        String filePath = finalImageFile.getAbsolutePath();
        if (finalImageFile.exists()) {
            finalImageFile.delete();
        }

        try {
            finalImageFile.createNewFile();
        } catch (IOException e) {
            Log.i(LOGTAG,"image save failed：finalImageFile :" + e);
            e.printStackTrace();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(finalImageFile);
        } catch (FileNotFoundException e) {
            Log.i(LOGTAG,"image save failed：FileOutputStream :" + e);
            e.printStackTrace();
        }

        Bitmap thumbBitmap = getVideoThumbnail(storagePath + "/record.mp4");
        // No frame could be read: the stream is closed and the path of the just-created file is
        // still reported with type 1, then the activity finishes.
        if (thumbBitmap == null) {
            Log.i(LOGTAG,"image save failed：" + thumbPath);
            try {
                fileOutputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (CardEditorPlugin.cameraActivityCallback != null) {
                CardEditorPlugin.cameraActivityCallback.onCameraActivityComplete(1, filePath);
            }
            finish();
            return;
        }
        // Quality 100 is the highest JPEG setting.
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

        try {
            fileOutputStream.flush();
            fileOutputStream.close();
            Log.i(LOGTAG,"image save success：" + finalImageFile.getAbsolutePath());
        } catch (IOException e) {
            Log.i(LOGTAG,"image save failed：" + thumbPath);
            e.printStackTrace();
        }

        // Reported the same way as the no-frame case, so callers get copy_thumb.jpg's path either
        // way.
        if (CardEditorPlugin.cameraActivityCallback != null) {
            CardEditorPlugin.cameraActivityCallback.onCameraActivityComplete(1, filePath);
        }
        finish();
    }

    /**
     * Returns a frame chosen by MediaMetadataRetriever.getFrameAtTime with no time argument, or
     * null when no frame can be extracted.
     */
    public Bitmap getVideoThumbnail(String videoPath) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(videoPath);
        }catch (IllegalArgumentException ex){
            Log.i(LOGTAG,"getVideoThumbnail failed：" + videoPath);
            ex.printStackTrace();
        }
        Bitmap bitmap = media.getFrameAtTime();
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value 100 is ignored by compress.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    // Start capture button flashing when recording
    private void startRecordBtnFlash() {
        // Created on the UI thread inside the click handler, so the runnable runs on the main
        // looper and may change the button image.
        recordBtnFlashHandler = new Handler();
        final int[] imageArray = new int[]{R.drawable.ab_record_flash1, R.drawable.ab_record_flash2};
        Runnable flashRunnable = new Runnable() {
            int frameIndex = 0;

            public void run() {
                captureBtn.setImageResource(imageArray[frameIndex]);
                // With two frames the index alternates: (0+1+2)%2 = 1, then (1+1+2)%2 = 0.
                frameIndex = (frameIndex+1+imageArray.length) % imageArray.length;
                Log.i(LOGTAG, "Change capture Btn : " + frameIndex);
                // Reschedules every 500 ms while recording; the first run after recording stops
                // puts back the record icon and ends the loop.
                if (isRecording) {
                    recordBtnFlashHandler.postDelayed(this, 500);
                } else {
                    captureBtn.setImageResource(R.drawable.ab_record_up);
                }
            }
        };
        recordBtnFlashHandler.postDelayed(flashRunnable, 500);
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; the camera is released and
        // cancel reported afterwards.
        super.onBackPressed();
        stopCamera(true);
        if (CardEditorPlugin.cameraActivityCallback != null) {
            CardEditorPlugin.cameraActivityCallback.onCancel();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause released the camera, so it is opened again once CAMERA is granted.
        if (camera == null && Camera.getNumberOfCameras() > 0 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        }
        // When camera is still null, the calls inside refreshCamera throw within its try blocks
        // and are only logged.
        refreshCamera();
        orientationEventListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released so other apps can use it, and any recording is stopped.
        orientationEventListener.disable();
        // In photo mode stopCamera(true) skips the recorder and only releases the camera.
        stopCamera(true);
    }

    /**
     * Turns a Surface rotation constant into degrees and combines it with the sensor's mounting
     * angle from CameraInfo to get the preview rotation.
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera, int orientation) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int result;

        int degrees = 0;
        switch (orientation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270, degrees 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back example: sensor 90 with ROTATION_270 gives (90-270+360)%360 = 180, the value
            // that makes onPictureTaken rotate the photo.
            result = (info.orientation - degrees + 360) % 360;
        }

        // Stored even when camera is null, so the recorder hint and photo rotation follow the
        // latest reading.
        cameraDegree = result;
        if (camera != null) {
            camera.setDisplayOrientation(result);
        }
    }

    private void requestPermissions() {
        // CAMERA must stay first in this array, because onRequestPermissionsResult looks only at
        // grantResults[0].
        ActivityCompat.requestPermissions(
                CameraActivity.this,
                new String[]{
                        "android.permission.CAMERA",
                        "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.RECORD_AUDIO",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                },
                REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE: {
                // Only the first result, CAMERA, decides; the camera opens even if the audio or
                // storage permissions were refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupCamera();
                        }
                    });
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Shown only when CAMERA is refused; the positive button opens system settings
                    // so the user can grant it there.
                    myDialog.
                            setGone()
                            .setTitle("Camera Access Denied. This app requires access to your Camera")
                            .setMsg("To grant access, go to \n Elmo Loves ABCs in Settings. \n Toggle CAMERA on.")
                            .setNegativeButton("Dismiss",null)
                            .setPositiveButton("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ACTION_APPLICATION_SETTINGS opens the system list of
                                    // applications; a missing handler is caught and logged.
                                    Intent i= new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                    try{
                                        startActivity(i);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                }
                break;
            }
        }
    }

    /**
     * API 33 and above checks CAMERA, READ_MEDIA_AUDIO and RECORD_AUDIO; older versions check
     * CAMERA, RECORD_AUDIO and WRITE_EXTERNAL_STORAGE. Any missing one makes onCreate request all
     * five.
     */
    private boolean checkPermissionFromDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int cameraPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int mediaPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);
            int recordAudioPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            return cameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    mediaPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    recordAudioPermissionResult == PackageManager.PERMISSION_GRANTED;
        } else {
            int cameraPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int recordAudioPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            int writePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return cameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    recordAudioPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    writePermissionResult == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Restarts the preview on the current surface; called from surfaceChanged, onResume and after
     * a flip.
     */
    private void refreshCamera() {
        if (previewView.getHolder().getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // restart the preview
        try {
            // Stopping first is needed before setPreviewDisplay; failure here, such as when no
            // preview is running, is tolerated.
            camera.stopPreview();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.i(LOGTAG, "Error refresh camera : " + t.getMessage());
        }
    }

    // Open the camera selected by cameraId
    public void setupCamera() {
        // Cancels cusTimer when one is set before opening a camera.
        if (cusTimer != null) {
            cusTimer.cancel();
        }
        Log.i(LOGTAG, "start camera : " + cameraId);
        try {
            // Camera.open throws when the camera is in use or missing; the error is logged and
            // camera keeps its previous value.
            camera = Camera.open(cameraId);
            // Registering the callback is what starts the preview, through surfaceCreated or
            // surfaceChanged.
            previewView.getHolder().addCallback(CameraActivity.this);
            orientationEventListener.enable();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.i(LOGTAG, "Error setup camera : " + t.getMessage());
        }
    }

    /**
     * Always releases the camera and sets it to null; the recorder is stopped only for video mode
     * with releaseRecorder true.
     */
    public void stopCamera(boolean releaseRecorder) {
        if (type == 1 && releaseRecorder) {
            try {
                // stop throws when recording never started or mediaRecorder is null; that is
                // caught so the camera release below still runs.
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        try {
            // Removing the callback keeps later surface events from touching the released camera.
            previewView.getHolder().removeCallback(this);
            camera.stopPreview();
            camera.release();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Set to null even if release threw, which onResume reads as the signal to reopen.
        camera = null;
    }

    /**
     * Photo mode keeps the largest supported picture size; video mode stops at the first 1920x1080
     * or 1280x720 in the list, otherwise keeps the largest.
     */
    private void refreshCameraSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = null;
        if (type == 0) {
            sizes = parameters.getSupportedPictureSizes();
        } else {
            sizes = parameters.getSupportedVideoSizes();
            // null means video uses the preview sizes.
            if (sizes == null) {
                sizes = parameters.getSupportedPreviewSizes();
            }
        }
        // Starting from 0x0 lets the first size win; a later size replaces it only when neither
        // dimension is smaller.
        videoWidth = 0;
        videoHeight = 0;

        for (Camera.Size size : sizes) {
            Log.i("CAMERA", size.width + " : " + size.height);
            if (type == 1) {
                // Example: the list [640x480, 1280x720, 1920x1080] stops at 1280x720, because the
                // loop breaks at whichever preferred size comes first.
                if (size.width == 1920 && size.height == 1080) {
                    videoWidth = size.width;
                    videoHeight = size.height;
                    break;
                } else if (size.width == 1280 && size.height  == 720){
                    videoWidth = size.width;
                    videoHeight = size.height;
                    break;
                } else if (size.width >= videoWidth && size.height >= videoHeight) {
                    videoWidth = size.width;
                    videoHeight = size.height;
                }
            } else {
                if (size.width >= videoWidth && size.height >= videoHeight) {
                    videoWidth = size.width;
                    videoHeight = size.height;
                }
            }
        }
    }

    /**
     * Starts the preview when the surface appears after setupCamera opened the camera; with no
     * camera nothing happens.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(previewView.getHolder());
                camera.startPreview();
                Log.i(LOGTAG, "Surface created.");
            }
        } catch (IOException exception) {
            Log.e(LOGTAG, "Error start preview when surface created : " + exception.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        refreshCamera();
    }

    /**
     * Nothing is done here; the camera is released by stopCamera on pause or exit.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The JPEG bytes are decoded and re-encoded at quality 90; only a cameraDegree of 180
        // rotates the image, other angles are saved as decoded.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        File photo = new File(storagePath, "captured.jpg");
        if (photo.exists()) {
            photo.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(photo);
            if (cameraDegree == 180) {
                bitmap = rotateImage(bitmap, 180);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Photo mode, so stopCamera(true) only releases the camera.
        stopCamera(true);
        if (CardEditorPlugin.cameraActivityCallback != null) {
            // The path is reported even when writing captured.jpg failed, because the catch above
            // only logs.
            CardEditorPlugin.cameraActivityCallback.onCameraActivityComplete(type, photo.getAbsolutePath());
        }
        finish();
    }

    /**
     * A degree of 0, or a failure creating the rotated bitmap, returns src itself rather than a
     * copy.
     */
    public static Bitmap rotateImage(Bitmap src, int degree) {
        if (degree != 0) {
            // create new matrix object
            try {
                Matrix matrix = new Matrix();
                matrix.setRotate(degree);
                return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
            }
            catch (Exception exception) {
                if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                    Log.e(LOGTAG, "Exception when trying to orient image", exception);
                }
            }
        }
        return src;
    }
}
