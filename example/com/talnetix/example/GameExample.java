/*
 * Plays the game's part end to end under Robolectric: it builds GameActivity, which hands itself
 * to the three plug-ins, then calls each plug-in once and prints what came back. Robolectric
 * records every activity that a call starts instead of launching it, so each result is read back
 * from the game activity's shadow. The camera step needs a particular order: the shadow camera and
 * permissions come first, then the plug-in call that starts CameraActivity, then that activity is
 * built from the recorded intent and its capture button is pressed. Every line printed starts with
 * the same tag, so the output can be picked out of the runner's log.
 */
package com.talnetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.cyvalio.emailplugin.EmailPlugin;
import com.talnetix.cardeditorplugin.CameraActivity;
import com.talnetix.cardeditorplugin.CardEditorPlugin;
import com.talnetix.cardeditorplugin.R;
import com.talreria.apps.elmocalls.billingclientplugin.BillingClientPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Does the game's part under Robolectric, the Android host here: starts the game's activity, calls
 * each plug-in once and prints what each call gave.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Adds a fixed tag in front of each line so the example's output stands apart from
     * Robolectric's own logging.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void callEachPlugin() throws Exception {
        // setup() runs the activity through create, start and resume, so GameActivity.onCreate has
        // already set mainActivity on all three plug-ins before any plug-in is called.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The recipients go in as one comma-separated string and the body as HTML; the two lambdas
        // only print which callback the plug-in chose.
        EmailPlugin.getInstance().sendEmail("My card", "grandma@example.org,grandpa@example.org",
                "<p>Look what I <b>made</b>!</p>",
                () -> print("sendEmail: success callback"), () -> print("sendEmail: failure callback"));
        // Robolectric records the intent that sendEmail started rather than opening a mail app,
        // and this reads it back from the game activity.
        Intent email = shadowOf(game).getNextStartedActivity();
        print("sendEmail started " + email.getAction() + " (" + email.getType() + ") to "
                + Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_EMAIL)) + ", subject \""
                + email.getStringExtra(Intent.EXTRA_SUBJECT) + "\", text \""
                + email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim() + "\"");

        // A device with one camera, whose use the player has already allowed.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Granting the camera and audio permissions up front means CameraActivity has no
        // permission request to make when it is built below.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO);
        // A fresh temporary folder serves as the card's storage path, so the files the camera and
        // the unzip step write do not collide with earlier runs.
        File storage = Files.createTempDirectory("card").toFile();
        // Type 0 asks for the photo screen; the callback's three methods only print, and
        // trackEvent prints just the event name and action.
        CardEditorPlugin.getInstance().showCameraActivity(0, storage.getPath(), new CardEditorPlugin.CameraActivityCallback() {
            @Override
            public void onCameraActivityComplete(int type, String path) {
                print("showCameraActivity: complete, type " + type + ", " + path + " (" + new File(path).length() + " bytes)");
            }

            @Override
            public void onCancel() {
                print("showCameraActivity: cancelled");
            }

            @Override
            public void trackEvent(String eventName, String eventValue, String eventAction, String eventLabel,
                                   String eventCategory, String eventPage, String isFirstVisit) {
                print("showCameraActivity: trackEvent " + eventName + " " + eventAction);
            }
        });
        // showCameraActivity starts CameraActivity from the game activity, so its intent, with the
        // type and storage path inside, is read from the game's shadow.
        Intent cameraIntent = shadowOf(game).getNextStartedActivity();
        // CameraActivity is built from the recorded intent so that it receives the same extras the
        // plug-in put into it.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // Pressing capture is what can lead to onCameraActivityComplete, which prints the written
        // file's size.
        camera.findViewById(R.id.captureBtn).performClick();

        // Builds a small archive with two nested entries to feed unzipFile.
        File zip = new File(storage, "deck.zip");
        // putNextEntry closes the entry before it, and try-with-resources closes the last entry
        // and finishes the archive when the block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"deck/cover.txt", "deck/cards/one.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        File folder = new File(storage, "unzipped");
        // unzipFile takes the archive's path and the target folder's path as strings; the folder
        // does not exist beforehand.
        CardEditorPlugin.getInstance().unzipFile(zip.getPath(), folder.getPath());
        // Files.walk also lists the folders it creates, so only regular files are kept, and
        // sorting gives the printed list a stable order.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> print("unzipFile wrote " + f));
        }

        // queryPurchases reports through one of two callbacks: the owned SKUs as an array, or a
        // failure with no details.
        BillingClientPlugin.getInstance().queryPurchases(
                skus -> print("queryPurchases: owned " + Arrays.toString(skus)),
                () -> print("queryPurchases: failed"));
    }
}
