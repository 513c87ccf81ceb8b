/*
 * Reads images behind content URIs through the app's ContentResolver. It can decode a downsampled
 * bitmap, read pixel dimensions without decoding the pixels, and turn EXIF orientation into
 * degrees. decodeScaledBitmap opens the URI twice through decodeStream: once for the bounds and
 * once for the pixels, because each stream is consumed and closed. Failures are logged and come
 * back as null, or 0 for rotation, rather than as exceptions.
 */
package com.dorvovex.docsafe.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import roboguice.util.Ln;

public final class ImageDecoder {
    @Inject
    private Context context;

    @Inject
    private FileUtils fileResolver;

    /**
     * Returns null when the URI cannot be opened; otherwise the stream is closed after decoding
     * whether or not decoding succeeds.
     */
    private Bitmap decodeStream(final Uri uri, final BitmapFactory.Options options) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (final FileNotFoundException e) {
            Ln.e(e);
        }
        if (inputStream != null) {
            try {
                return BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        } else {
            return null;
        }
    }

    public final Bitmap decodeScaledBitmap(final Uri uri, final int maxSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // A bounds-only pass: its return value is ignored, and only outWidth and outHeight are
        // filled in.
        decodeStream(uri, options);

        int scaleFactor = 1;
        // Worked example: maxSize 1024 with a 4000x3000 image gives log(1024/4000)/log(0.5) ≈
        // 1.97, which rounds to 2, so the factor is 4 and the result is 1000x750. Images within
        // maxSize keep the factor 1.
        if ((options.outHeight > maxSize) || (options.outWidth > maxSize)) {
            // Power-of-two sample size that brings the larger side closest to maxSize
            scaleFactor = (int) Math.pow(2, (int) Math.round(
                            Math.log(maxSize / (double) Math.max(options.outHeight,
                                                                 options.outWidth)) /
                                    Math.log(0.5)));
            Ln.i("Scalefactor for bitmap: %s", scaleFactor);
        }

        Ln.i("scaleFactor %s", scaleFactor);

        final BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        scaledOptions.inSampleSize = scaleFactor;
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory at the cost of
        // colour depth and alpha.
        scaledOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // Dithering is requested only when PermissionUtils reports a version before Marshmallow.
        if (!PermissionUtils.isMarshmallowOrLater()) {
            scaledOptions.inDither = true;
        }

        return decodeStream(uri, scaledOptions);
    }

    public final Point getImageSize(final Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the dimensions are read into options; any
            // exception, including failing to open the URI, ends in null.
            BitmapFactory.decodeStream(inputStream, null, options);

            return new Point(options.outWidth, options.outHeight);
        } catch (final Exception e) {
            Ln.e(e, "Error decoding bounds for image %s", uri);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }

        return null;
    }

    /**
     * Only the three plain rotation tags map to degrees; undefined, normal, flipped or transposed
     * orientations, a missing EXIF or any error all give 0.
     */
    public final int getRotation(final Uri uri) {
        try {
            final ExifInterface exif = getExifData(uri);
            if (exif != null) {
                // Maps the EXIF orientation value to degrees
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    default:
                        break;
                }
            }
        } catch (final Exception e) {
            Ln.e(e, "Error determining rotation for image %s", uri);
        }
        return 0;
    }

    /**
     * The stream constructor is tried first; the file path fallback is used only when
     * openInputStream returns null, because a thrown FileNotFoundException goes straight to the
     * catch and yields null.
     */
    public final ExifInterface getExifData(final Uri uri) {
        try {
            final InputStream exifIs = context.getContentResolver().openInputStream(uri);
            if (exifIs != null) {
                try {
                    return new ExifInterface(exifIs);
                } finally {
                    FileUtils.closeQuietly(exifIs);
                }
            } else {
                final File file = fileResolver.getFileFromUri(uri);
                if (file != null) {
                    return new ExifInterface(file.getPath());
                }
            }
        } catch (final Exception e) {
            Ln.e(e, "Error getting EXIF for uri: %s", uri);
        }

        return null;
    }
}
