/*
 * Checks that GridAdapter sizes its rows, loads each row's thumbnail from a content URI, and
 * reports presses through the static CardEditorPlugin.adapterActivityCallback. ThumbnailProvider
 * is registered under the authority thumbs and stands in for the media provider, answering every
 * thumbnail request with the same red PNG. The test lays out a four-column RecyclerView at a fixed
 * 1000 by 800 size, so the row height is known. It then rebinds the same holder to an item without
 * a thumbnail, to check that the old image is cleared. Native graphics mode is needed so that the
 * PNG is really encoded and decoded and its pixels can be read.
 */
package com.talnetix.cardeditorplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridAdapterTest {
    /** Serves one red PNG for any thumbnail request, as the media provider would serve one. */
    public static class ThumbnailProvider extends ContentProvider {
        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts, CancellationSignal signal)
                throws FileNotFoundException {
            try {
                // Writes a new temporary file on each request and hands it back opened read-only.
                File png = File.createTempFile("thumb", ".png");
                Bitmap red = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
                red.eraseColor(Color.RED);
                try (FileOutputStream out = new FileOutputStream(png)) {
                    red.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // An unknown length makes the reader read the file to its end.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (IOException e) {
                // The method may only throw FileNotFoundException, so other I/O errors are
                // rethrown as one, keeping the message.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        /**
         * Only openTypedAssetFile and getType give real answers; the other methods are empty stubs
         * that ContentProvider requires.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void rowsAreSizedFromTheParentShowThumbnailsAndReportPresses() {
        Robolectric.setupContentProvider(ThumbnailProvider.class, "thumbs");
        Intent intent = new Intent().putExtra("type", 0).putExtra("storagePath", "/tmp");
        // Builds PhotosActivity directly from an intent holding type 0 and a storage path, without
        // going through the camera screen.
        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        // ShowUIDataModel is an inner class, so it needs a PhotosActivity instance to be created.
        PhotosActivity.ShowUIDataModel model = photos.new ShowUIDataModel();
        model.thumbUri = Uri.parse("content://thumbs/1");
        List<PhotosActivity.ShowUIDataModel> models = new ArrayList<>();
        models.add(model);
        List<PhotosActivity.ShowUIDataModel> pressed = new ArrayList<>();
        // The callback is static and receives the pressed model itself, which is later checked by
        // identity.
        CardEditorPlugin.adapterActivityCallback = pressed::add;

        GridAdapter adapter = new GridAdapter(photos);
        // The adapter's mainActivity field is set directly as well as passed to the constructor.
        adapter.mainActivity = photos;
        adapter.setGridDataList(models);
        RecyclerView grid = new RecyclerView(photos);
        grid.setLayoutManager(new GridLayoutManager(photos, 4));
        grid.setAdapter(adapter);
        // The RecyclerView is not in any window, so it is measured and laid out by hand at exact
        // sizes to create and bind its first row.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 800);

        ImageButton row = (ImageButton) grid.getChildAt(0);
        // The row's height of 140 comes from the adapter's sizing against the 1000 by 800 parent,
        // not from the image's 32 by 24 size.
        assertEquals(140, row.getHeight());
        Bitmap thumb = ((BitmapDrawable) row.getDrawable()).getBitmap();
        // A red top-left pixel shows that the row's image was decoded from the provider's PNG.
        assertEquals(Color.RED, thumb.getPixel(0, 0));

        row.performClick();
        assertSame(model, pressed.get(0));

        // A recycled row bound to an item without a thumbnail no longer shows the last one.
        models.set(0, photos.new ShowUIDataModel());
        // Binds the existing holder again, as recycling would, so its previous red image is what
        // must be gone.
        adapter.onBindViewHolder((GridAdapter.GridViewHolder) grid.getChildViewHolder(row), 0);
        assertNull(row.getDrawable());
    }
}
