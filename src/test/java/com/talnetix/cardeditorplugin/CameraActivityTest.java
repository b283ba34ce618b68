/*
 * Drives CameraActivity the way the game does, through CardEditorPlugin.showCameraActivity. open()
 * sets up the shadow cameras and permissions, asks the plug-in for the screen, builds
 * CameraActivity from the intent recorded on the game activity, and fires surfaceCreated by hand.
 * The shared callback turns each report into a short string in an events list, so a test can
 * compare the whole order of tracking and completion reports in one assertion. Private fields such
 * as camera and mediaRecorder are read by reflection to check the hardware state. The gallery
 * tests go on from the camera screen to PhotosActivity and answer its picker with a fake result.
 */
package com.talnetix.cardeditorplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity game;
    private String storagePath;
    private ActivityController<CameraActivity> controller;
    private final List<String> events = new ArrayList<>();
    /**
     * Records only the action of each tracking event, and records completion as the type followed
     * by the path, so expected strings are easy to build from storagePath.
     */
    private final CardEditorPlugin.CameraActivityCallback callback = new CardEditorPlugin.CameraActivityCallback() {
        @Override
        public void onCameraActivityComplete(int type, String path) {
            events.add("complete " + type + " " + path);
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void trackEvent(String eventName, String eventValue, String eventAction, String eventLabel,
                               String eventCategory, String eventPage, String isFirstVisit) {
            events.add("track " + eventAction);
        }
    };

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        CardEditorPlugin.mainActivity = game;
        // Each test gets a new folder, and the files the screen writes, such as captured.jpg or
        // record.mp4, land there.
        storagePath = tmp.newFolder("card").getPath();
    }

    /**
     * type 0 opens the photo screen and 1 the video screen. cameras sets how many devices the
     * shadow reports, and each one's facing value equals its id, so camera 0 faces back and camera
     * 1 faces front. granted decides whether the camera and both audio permissions are given
     * first.
     */
    private CameraActivity open(int type, int cameras, boolean granted) {
        // Camera info is static shadow state, so it is cleared so that a second open() in the same
        // test starts from its own camera count.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO);
        }
        CardEditorPlugin.getInstance().showCameraActivity(type, storagePath, callback);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so it has already asked for
        // permissions or started using the camera before the surface exists.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = controller.get();
        // The preview's surface is created after layout, as on a device.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.previewView)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes holder callbacks does not
        // disturb the loop.
        for (SurfaceHolder.Callback surfaceCallback : new ArrayList<>(holder.getCallbacks())) {
            surfaceCallback.surfaceCreated(holder);
        }
        return activity;
    }

    private static Camera camera(CameraActivity activity) {
        // Reads the activity's private camera field, which stays null until a camera has been
        // opened.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static ImageButton button(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static int imageOf(ImageButton button) {
        // Gives the drawable resource id the button's image was created from, so it can be
        // compared with R.drawable values.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds in all. Each pass sleeps to let other
     * threads progress, then runs whatever they posted to the main looper. The final assert lists
     * every event seen if the wanted one never arrived.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 250 && !events.contains(event); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void photoCaptureWritesCapturedJpgAndReports() {
        CameraActivity activity = open(0, 1, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.findViewById(R.id.previewView));
        // The camera must already be previewing once the surface has been created.
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        Camera first = camera(activity);
        // Pausing must release the camera, and resuming must open one that is not released, so the
        // check after resume reads the field again.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertFalse(shadowOf(camera(activity)).isReleased());

        button(activity, R.id.captureBtn).performClick();

        File photo = new File(storagePath, "captured.jpg");
        assertTrue(photo.length() > 0);
        // The tracking of add_photo comes from opening the screen and take_photo from the capture
        // press, before completion with the written file's absolute path.
        assertEquals(List.of("track add_photo", "track take_photo", "complete 0 " + photo.getAbsolutePath()), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForThenDenialOffersSettingsAndGrantOpensCamera() {
        CameraActivity activity = open(0, 1, false);
        // Without granted permissions the activity asks for them itself, with the camera
        // permission listed first, and opens no camera meanwhile.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(camera(activity));
        // Pressing capture before any permission result must not fail even though no camera is
        // open.
        button(activity, R.id.captureBtn).performClick();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Uses the helper from CardEditorPluginTest, which returns null for a hidden view, so the
        // negative button is proven to be shown.
        assertEquals("Dismiss", CardEditorPluginTest.text(dialog, R.id.btn_neg));
        dialog.findViewById(R.id.btn_pos).performClick();
        // The positive button opens the system app settings screen and, as with every AlertDialog
        // button, closes the dialog.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        // A grant that arrives through the same request code makes the activity open the camera it
        // skipped.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(camera(activity));
    }

    @Test
    public void videoRecordsFlashesThenStopsAndWritesThumbnail() throws Exception {
        CameraActivity activity = open(1, 1, true);
        Camera.Parameters parameters = camera(activity).getParameters();
        // Sets the supported video sizes; with these two the recorder is expected to get the
        // 1280-wide one.
        parameters.set("video-size-values", "640x480,1280x720");
        camera(activity).setParameters(parameters);
        ImageButton capture = button(activity, R.id.captureBtn);
        // The idle record icon shows before the first press, the pressed icon while recording,
        // then two flash frames 500 ms apart on the main looper.
        assertEquals(R.drawable.ab_record_up, imageOf(capture));

        capture.performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(new File(storagePath, "record.mp4").getAbsolutePath(), recorder.getOutputPath());
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(R.drawable.ab_record_down, imageOf(capture));
        // The flip button is hidden during recording, so cameras cannot be switched mid-recording.
        assertEquals(View.INVISIBLE, button(activity, R.id.flipBtn).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.ab_record_flash1, imageOf(capture));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.ab_record_flash2, imageOf(capture));

        // Registers a frame at time 1 for the recorded file's path, so that stopping can extract a
        // thumbnail from it.
        ShadowMediaMetadataRetriever.addFrame(storagePath + "/record.mp4", 1L,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The second press stops recording, writes copy_thumb.jpg and reports completion with the
        // thumbnail's path rather than the video's.
        capture.performClick();

        File thumb = new File(storagePath, "copy_thumb.jpg");
        assertTrue(thumb.length() > 0);
        assertEquals("complete 1 " + thumb.getAbsolutePath(), events.get(events.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoWithoutSeparateSizesOrMicrophoneStillRecordsWithoutSound() {
        // Only the camera permission is granted, and open() is told not to grant more, so the
        // audio permissions stay missing. No video sizes are set here either.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = open(1, 1, false);

        button(activity, R.id.captureBtn).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getVideoWidth() > 0);
        // The recorder is left with audio encoder 0, which the test takes to mean no sound is
        // recorded.
        assertEquals(0, recorder.getAudioEncoder());
    }

    @Test
    public void flipSwitchesCamerasAndCloseAndBackCancel() {
        // With two cameras the flip button is visible, and each press releases the open camera and
        // opens the other id.
        CameraActivity activity = open(0, 2, true);
        assertEquals(View.VISIBLE, button(activity, R.id.flipBtn).getVisibility());
        Camera first = camera(activity);

        button(activity, R.id.flipBtn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(first).isReleased());
        button(activity, R.id.flipBtn).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        Camera open = camera(activity);
        // The close button releases the open camera, finishes the screen and reports a cancel as
        // the last event.
        button(activity, R.id.closeBtn).performClick();
        assertTrue(shadowOf(open).isReleased());
        assertTrue(activity.isFinishing());
        assertEquals("cancel", events.get(events.size() - 1));

        // Clearing the events lets the second screen's back press be checked on its own.
        events.clear();
        CameraActivity another = open(0, 1, true);
        // With only one camera there is nothing to flip to, so the button is hidden.
        assertEquals(View.INVISIBLE, button(another, R.id.flipBtn).getVisibility());
        another.onBackPressed();
        assertTrue(another.isFinishing());
        assertTrue(events.contains("cancel"));
    }

    /**
     * The gallery button's intent is read from the game activity, and PhotosActivity is built from
     * it with the same type.
     */
    private PhotosActivity openGallery(int type) {
        CameraActivity camera = open(type, 1, true);
        button(camera, R.id.galleryBtn).performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
    }

    /**
     * Checks that PhotosActivity asked for a picker of the given MIME type, serves the given bytes
     * for the picked URI through the shadow content resolver, and then delivers RESULT_OK with
     * that URI as the result data.
     */
    private void pick(PhotosActivity photos, String mime, Uri picked, byte[] content) {
        ShadowActivity.IntentForResult picker = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(mime, picker.intent.getType());
        shadowOf(photos.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        shadowOf(photos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void galleryCopiesPickedPhotoThenReports() throws Exception {
        PhotosActivity photos = openGallery(0);

        pick(photos, "image/*", Uri.parse("content://media/picked/7"), new byte[]{1, 2, 3});
        waitFor("complete 0 ");

        // The picked photo's bytes are copied into captured.jpg unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(storagePath, "captured.jpg").toPath()));
        assertTrue(events.contains("track photo_library_button"));
        assertTrue(photos.isFinishing());
    }

    @Test
    public void galleryCopiesPickedVideoWithThumbnailOrJustClosesOnCancel() throws Exception {
        PhotosActivity photos = openGallery(1);
        Uri picked = Uri.parse("content://media/picked/9");
        // The frame is registered for the picked URI, so that a thumbnail can be made from the
        // picked video itself.
        ShadowMediaMetadataRetriever.addFrame(photos, picked, 1L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        pick(photos, "video/*", picked, new byte[]{4, 5});
        String thumb = new File(storagePath, "videoThumb.jpg").getPath();
        // For a picked video the completion path is videoThumb.jpg, while the video's bytes go to
        // record.mp4.
        waitFor("complete 1 " + thumb);

        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(storagePath, "record.mp4").toPath()));
        assertTrue(new File(thumb).length() > 0);
        assertTrue(photos.isFinishing());

        events.clear();
        PhotosActivity cancelled = openGallery(1);
        ShadowActivity.IntentForResult picker = shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled picker returns no data, and PhotosActivity only finishes: the events hold
        // the two tracking actions and no completion or cancel.
        shadowOf(cancelled).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(List.of("track add_video", "track video_library_button"), events);
    }
}
