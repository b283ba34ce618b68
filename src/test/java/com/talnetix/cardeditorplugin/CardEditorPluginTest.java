/*
 * Calls the CardEditorPlugin singleton's game-facing methods against a bare Robolectric activity
 * set as mainActivity, and checks their effects through Robolectric's shadows. These effects are
 * started activities, shown dialogs, toasts, MediaStore inserts and extracted files. The singleton
 * outlives each test, so setUp resets its kept dialog, and the dialog tests read each part's text
 * only when that part is visible.
 */
package com.talnetix.cardeditorplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CardEditorPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity game;
    private final CardEditorPlugin plugin = CardEditorPlugin.getInstance();

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        CardEditorPlugin.mainActivity = game;
        // The singleton keeps its dialog for the game's one activity; each test has a new one.
        ReflectionHelpers.setField(plugin, "myDialog", null);
    }

    /**
     * Returns null for a hidden part, so a test can tell a part that the last call hid from one
     * that shows an empty text.
     */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showCardEditorOpensTheEditor() {
        plugin.showCardEditor();

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), intent.getComponent().getClassName());
        // Building the editor from the recorded intent proves the intent resolves to an activity
        // that can start and attach its window.
        Activity editor = Robolectric.buildActivity(CardEditActivity.class, intent).setup().get();
        assertTrue(editor.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void hudShowsLoadingUntilDismissed() {
        plugin.showHud();
        android.app.AlertDialog hud = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hud.isShowing());
        // The loading indicator is a platform AlertDialog, found through ShadowAlertDialog, and
        // not this package's AlertDialog.
        assertEquals("Loading...", shadowOf(hud).getTitle().toString());

        plugin.dismissHud();
        assertFalse(hud.isShowing());
    }

    @Test
    public void videoRotationComesFromMetadataOrIsZero() {
        ShadowMediaMetadataRetriever.addMetadata("/videos/turned.mp4",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        // A rotation stored in the file's metadata is returned as a number, and a file with no
        // such entry gives 0.
        assertEquals(90, plugin.getVideoRoration("/videos/turned.mp4"));
        assertEquals(0, plugin.getVideoRoration("/videos/plain.mp4"));
    }

    @Test
    public void openAnotherAppLaunchesAnInstalledOneSkipsOneWithoutLauncherAndToastsAMissingOne() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(game.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.other";
        launcher.activityInfo.name = "com.example.other.Main";
        // Registers a launcher entry for the package, so the package manager can resolve a way to
        // launch it.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"),
                launcher);

        plugin.openAnotherAppPackage("com.example.other");
        assertEquals("com.example.other", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());

        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        shadowOf(game.getPackageManager()).installPackage(service);
        // This package is installed but has no launcher entry, so nothing may be started, and no
        // toast is checked for it.
        plugin.openAnotherAppPackage("com.example.service");
        assertNull(shadowOf(game).getNextStartedActivity());

        plugin.openAnotherAppPackage("com.example.missing");
        assertNull(shadowOf(game).getNextStartedActivity());
        // For a package that is not installed, the toast text is the package name directly
        // followed by the message, with no space between them.
        assertEquals("com.example.missingno exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertJustOkCallsBackAndCloses() {
        int[] pressed = {0};
        // Only the positive button is given, so the negative one must stay hidden after setGone.
        plugin.ShowAlertJustOk("Saved", "Your card is saved", "OK", () -> pressed[0]++);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", text(dialog, R.id.txt_title));
        assertEquals("Your card is saved", text(dialog, R.id.txt_msg));
        assertEquals("OK", text(dialog, R.id.btn_pos));
        assertNull(text(dialog, R.id.btn_neg));

        dialog.findViewById(R.id.btn_pos).performClick();
        assertEquals(1, pressed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertShowsBothButtonsEachClosingAndIsReconfiguredByTheNextCall() {
        plugin.ShowAlert("Delete?", "This cannot be undone", "Yes", "No");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Yes", text(dialog, R.id.btn_pos));
        assertEquals("No", text(dialog, R.id.btn_neg));
        dialog.findViewById(R.id.btn_neg).performClick();
        assertFalse(dialog.isShowing());

        plugin.ShowAlert("Quit?", "Progress is kept", "Quit", "Stay");
        // The plug-in keeps one dialog and reconfigures it, so the second call shows the same
        // Dialog object with the new texts.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Quit?", text(dialog, R.id.txt_title));
        assertEquals("Stay", text(dialog, R.id.btn_neg));
        dialog.findViewById(R.id.btn_pos).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveImageAddsPaintPngToTheGallery() throws IOException {
        File dir = tmp.newFolder("card");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "paint.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Takes the folder, not the file, and reads paint.png from inside it.
        plugin.SaveImageToGallery(dir.getPath());

        ContentValues values = shadowOf(game.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\dd_paint\\.png"));
    }

    @Test
    public void deniedGalleryPermissionShowsSettingsDialog() {
        // Request code 1 with a denied storage permission is the case that opens the settings
        // dialog on the game activity.
        plugin.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.txt_msg).contains("\n Elmo"));
        assertEquals("Dismiss", text(dialog, R.id.btn_neg));
        dialog.findViewById(R.id.btn_pos).performClick();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unzipExtractsNestedEntriesAndStopsAtOneOutsideTheFolder() throws IOException {
        File zip = tmp.newFile("cards.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Order matters: a top-level entry, a nested one, one that climbs out of the folder,
            // and one after it. The nested entry needs its folders created, and the entry after
            // the climbing one shows that extraction stops there.
            for (String name : new String[]{"top.txt", "deck/red/card.txt", "../escape.txt", "after.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The target folder does not exist before the call.
        File folder = new File(tmp.getRoot(), "out");

        plugin.unzipFile(zip.getPath(), folder.getPath());

        assertEquals("deck/red/card.txt",
                new String(Files.readAllBytes(new File(folder, "deck/red/card.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, "top.txt").isFile());
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
        assertFalse(new File(folder, "after.txt").exists());
    }

    @Test
    public void timeSpentGrows() throws InterruptedException {
        double first = plugin.timeSpent();
        Thread.sleep(20);
        // Twenty milliseconds of sleep is enough for the returned value to grow.
        assertTrue(plugin.timeSpent() > first);
    }
}
