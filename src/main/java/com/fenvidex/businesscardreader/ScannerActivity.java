/*
 * Photographs a card and decodes a code from the picture. onCreate hands the camera a FileProvider
 * URI for a cache file, and onActivityResult decodes that same file with decode() and then
 * finishes. The picture field links the two calls. decode() only reads the file, so it can also be
 * used on its own.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a code from a camera picture: it takes a photo, decodes the code in it with zxing and
 * returns its text ("content") and its format ("format", e.g. "QR_CODE"); canceled when the
 * picture holds no code.
 */
public class ScannerActivity extends ZeroActivity {

    private static final String LOG_TAG = "ScannerActivity";
    private static final int TAKE_PICTURE = 1;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is built again on every creation, so a recreated activity still finds the file
        // the camera wrote.
        picture = new File(getCacheDir(), "qr.jpg");
        // A recreated activity is already waiting for the camera's result; launching the camera
        // again would open a second capture.
        if (savedInstanceState == null) {
            Uri uri = FileProvider.getUriForFile(this, Log.FILE_PROVIDER, picture);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without the write grant, the camera app could not write into the provider URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled capture and a picture without a code both end as RESULT_CANCELED.
        Result code = resultCode == RESULT_OK ? decode(picture) : null;
        if (code == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("content", code.getText());
            result.putExtra("format", code.getBarcodeFormat().toString());
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** The code in the picture, or null. */
    static Result decode(File file) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            // The first decode only read the bounds. For a 4000x3000 photo, 4000 / 1600 = 2 halves
            // each side to 2000x1500; a longest side under 3200 gives 1.
            opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 1600);
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // A picture without a code makes the reader throw, and the catch then returns null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels))), hints);
        } catch (Exception e) {
            // This also covers a missing or unreadable file, since bmp is then null.
            Log.e(LOG_TAG, "decode E " + e);
            return null;
        }
    }
}
