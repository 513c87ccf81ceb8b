/*
 * Lets the user mark a crop area on the image given as intent data, preview the cut, and get back
 * the URI of a saved file. cropMode switches between crop mode and result mode. The first OK press
 * stores the crop rectangle and a preview bitmap, the second writes the file, and back returns to
 * cropping. Editing works on a display-sized copy of the image. Saving maps the rectangle back
 * onto the full-size source, undoing its EXIF rotation, and cuts that region with a region
 * decoder. If the crop view fails, the uncropped source is returned instead, and if full-size
 * decoding fails, the preview bitmap is saved.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.helper.ImageDecoder;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.util.Ln;

/**
 * Simple activity for cropping images
 */
public final class CropActivity extends SessionBaseActivity {

    private CropImageView cropView;

    private ImageView resultView;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private FileUtils fileHelper;

    /**
     * Image being cropped, taken from the intent data on first launch and from the saved state
     * after recreation.
     */
    private Uri sourceUri;
    /**
     * Set only by saveCroppedImage to the file it writes in the upload directory, and returned as
     * result data.
     */
    private Uri destUri;
    /**
     * if true it is in crop mode, if false it is in result mode
     */
    private AtomicBoolean cropMode = new AtomicBoolean(true);
    /**
     * The area of the source image which was cropped
     */
    private RectF cropRect;
    /**
     * The cropped image, in case we already exited crop mode but could not write the file yet.
     */
    private Bitmap croppedBitmap;

    /**
     * Shows either the crop view or the cropped result, depending on the current mode.
     */
    private void updateViews() {
        if (cropMode.get()) {
            resultView.setVisibility(View.INVISIBLE);
            if (croppedBitmap != null) {
                // means we are coming back from the preview mode, so we have to
                // set the original bitmap again so we can update the crop rectangle
                final Bitmap currentBitmap = ((BitmapDrawable) ((ImageView) cropView.findViewById(R.id.ImageView_image)).getDrawable()).getBitmap();
                cropView.setImageBitmap(currentBitmap);
            }
            cropView.setVisibility(View.VISIBLE);
        } else {
            resultView.setImageBitmap(croppedBitmap);
            resultView.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected final void onSessionInit() {
        // not in use, initialization is done in onCreate
    }

    /**
     * Goes back to cropping mode, or closes the activity when already cropping
     */
    @Override
    public final void onBackPressed() {
        if (cropMode.get()) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Leaving result mode keeps cropRect and croppedBitmap; because croppedBitmap is
            // non-null, updateViews sets the shown bitmap on the crop view again.
            cropMode.set(true);
            updateViews();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setAppBarTitle(getString(R.string.new_document_navigation_item_title));

        cropView = (CropImageView) findViewById(R.id.crop_view);
        resultView = (ImageView) findViewById(R.id.crop_result);

        // On first launch only the source URI comes from the intent. After recreation, the mode,
        // the crop area and the crop view state are restored; the cropped bitmap is cut again
        // below, as it is too large for the saved state.
        if (savedInstanceState == null) {
            sourceUri = getIntent().getData();
        } else {
            sourceUri = savedInstanceState.getParcelable("IMG_SRC_URI");
            destUri = savedInstanceState.getParcelable("IMG_DST_URI");
            cropMode.set(savedInstanceState.getBoolean("IS_CROP_MODE", true));
            cropRect = savedInstanceState.getParcelable("CROP_RECT");
            cropView.onRestoreInstanceState(savedInstanceState.getParcelable("CROP_VIEW"));
        }
        // The source is decoded scaled to the longer screen side; for example, a 1080x1920 screen
        // passes 1920, so the editable bitmap is about display-sized.
        final DisplayMetrics dm = UiHelper.getDisplayMetrics(this);
        final int maxHeight = dm.heightPixels;
        final int maxWidth = dm.widthPixels;
        final Bitmap origBmp =
                imageDecoder.decodeScaledBitmap(sourceUri, maxHeight > maxWidth ? maxHeight : maxWidth);
        cropView.setImageBitmap(origBmp, imageDecoder.getExifData(sourceUri));
        if (!cropMode.get()) {
            // In result mode the preview is cut again from the shown bitmap with the restored
            // cropRect, and its float edges are truncated to whole pixels.
            final Bitmap shownBitmap = ((BitmapDrawable) ((ImageView) cropView.findViewById(R.id.ImageView_image)).getDrawable()).getBitmap();
            croppedBitmap = Bitmap.createBitmap(shownBitmap, (int) cropRect.left, (int) cropRect.top,
                    (int) cropRect.width(), (int) cropRect.height());
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_ok) {
            // compareAndSet makes the first OK leave crop mode, while the next one, now in result
            // mode, saves.
            if (cropMode.compareAndSet(true, false)) {
                try {
                    cropRect = cropView.getActualCropRect();
                    croppedBitmap = cropView.getCroppedImage();
                } catch (final Exception e) {
                    final Uri newUri = fileHelper.copyToInternalDir(sourceUri, "upload");
                    final Intent result = new Intent();
                    result.setData(newUri);
                    setResult(RESULT_OK, result);
                    finish();
                }
                updateViews();
                return true;
            } else {
                // After a failed save the activity stays in result mode, so OK can be pressed
                // again.
                if (saveCroppedImage()) {
                    final Intent result = new Intent();
                    result.setData(destUri);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    uiHelper.showGenericError(this);
                }
                return true;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("IMG_SRC_URI", sourceUri);
        outState.putParcelable("IMG_DST_URI", destUri);
        outState.putBoolean("IS_CROP_MODE", cropMode.get());
        outState.putParcelable("CROP_RECT", cropRect);
        // The crop view's own state is stored so that the selection survives recreation.
        outState.putParcelable("CROP_VIEW", cropView.onSaveInstanceState());
    }

    /**
     * Writes the crop as a JPEG at quality 80 into the upload directory, points destUri at it, and
     * returns true only if compress reports success. It first cuts the region from the full-size
     * source, and it falls back to croppedBitmap when region decoding fails, runs out of memory or
     * yields null.
     */
    private boolean saveCroppedImage() {
        Bitmap cropped = null;
        boolean success = false;
        try {
            final Point fullBitmapDim = imageDecoder.getImageSize(sourceUri);
            final int fullBitmapRotation = imageDecoder.getRotation(sourceUri);
            final int width = fullBitmapDim.x;
            final int height = fullBitmapDim.y;
            final Drawable displayedImage = ((ImageView) cropView.findViewById(R.id.ImageView_image)).getDrawable();
            final int bitmapWidth = displayedImage.getIntrinsicWidth();
            final int bitmapHeight = displayedImage.getIntrinsicHeight();
            // The code treats the displayed bitmap as upright, so at 90 or 270 degrees its width
            // and height are swapped to match the stored source dimensions.
            final int unrotatedWidth =
                    (fullBitmapRotation == 90 || fullBitmapRotation == 270) ? bitmapHeight : bitmapWidth;
            final int unrotatedHeight =
                    (fullBitmapRotation == 90 || fullBitmapRotation == 270) ? bitmapWidth : bitmapHeight;
            // Example: a 4000x3000 source shown as 1600x1200 with rotation 0 gives a scale of 2.5,
            // so the rect (100,80,500,400) becomes (250,200,1250,1000).
            final float scaleX = (float) width / unrotatedWidth;
            final float scaleY = (float) height / unrotatedHeight;
            final RectF fullCropRect = new RectF(cropRect.left * scaleX, cropRect.top * scaleY,
                    cropRect.right * scaleX, cropRect.bottom * scaleY);
            if (fullBitmapRotation > 0) {
                final RectF unrotatedRect = new RectF();
                // Example at 90 degrees with height 3000: the upright rect left 250, top 200,
                // right 1250, bottom 1000 maps to stored top 1750, bottom 2750, left 200, right
                // 1000.
                if (fullBitmapRotation == 90) {
                    unrotatedRect.top = height - fullCropRect.right;
                    unrotatedRect.bottom = height - fullCropRect.left;
                    unrotatedRect.right = fullCropRect.bottom;
                    unrotatedRect.left = fullCropRect.top;
                } else if (fullBitmapRotation == 270) {
                    unrotatedRect.top = fullCropRect.left;
                    unrotatedRect.bottom = fullCropRect.right;
                    unrotatedRect.left = width - fullCropRect.bottom;
                    unrotatedRect.right = width - fullCropRect.top;
                } else if (fullBitmapRotation == 180) {
                    unrotatedRect.top = height - fullCropRect.bottom;
                    unrotatedRect.bottom = unrotatedRect.top + fullCropRect.height();
                    unrotatedRect.left = width - fullCropRect.right;
                    unrotatedRect.right = unrotatedRect.left + fullCropRect.width();
                }
                fullCropRect.set(unrotatedRect);
            }
            final Rect roundedBounds = new Rect();
            // roundOut widens the rectangle to whole pixels, so rounding never cuts off part of
            // the selection.
            fullCropRect.roundOut(roundedBounds);
            Ln.i("Cropping img %s with rotation %d full image dimen %dx%d to rectangle %s", sourceUri,
                    fullBitmapRotation, fullBitmapDim.x, fullBitmapDim.y, roundedBounds.toShortString());
            InputStream is = null;
            try {
                is = new BufferedInputStream(getContentResolver().openInputStream(sourceUri));
                final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
                final BitmapFactory.Options options = new BitmapFactory.Options();

                // A sample size of 2 decodes the region at half width and height, for example a
                // 1000x800 region as about 500x400.
                options.inSampleSize = 2;

                cropped = decoder.decodeRegion(roundedBounds, options);
                decoder.recycle();

                // Normalizes the rotation to 0, 90, 180 or 270 degrees, so that -90 becomes 90 and
                // 450 becomes 90.
                final int rotateBy = (((fullBitmapRotation < 0) ? -fullBitmapRotation : fullBitmapRotation) % 360) / 90 * 90;
                if (rotateBy > 0 && cropped != null) {
                    Ln.i("Rotating cropped image by %d degrees", rotateBy);
                    final Matrix rotation = new Matrix();
                    rotation.setRotate(rotateBy);
                    // The region was cut from the stored image, which is not rotated, so turning
                    // it by the EXIF rotation makes it upright like the preview.
                    final Bitmap rotated = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(),
                            cropped.getHeight(), rotation, true);
                    // The unrotated bitmap is freed only once a rotated copy exists.
                    if (rotated != null) {
                        cropped.recycle();
                        cropped = rotated;
                    }
                }

            } catch (final Exception e) {
                Ln.e(e, "Error cropping with RegionDecoder, using displayed bmp...");
            } catch (final OutOfMemoryError e) {
                // On out of memory the partial bitmap is freed, so the preview bitmap is used
                // below.
                if (cropped != null) {
                    cropped.recycle();
                }
                cropped = null;
            } finally {
                FileUtils.closeQuietly(is);
            }
            // The fallback is the display-sized preview, so the saved file can have a lower
            // resolution than the source.
            if (cropped == null) {
                Ln.i("Cropped image is still null, using displayed bmp...");
                cropped = croppedBitmap;
            }

            // Each save writes a new file named by the current time in milliseconds.
            final File fileToSave = fileHelper.getFileInDir("upload",
                    System.currentTimeMillis() + ".jpeg");
            destUri = fileHelper.getUriForFile(fileToSave);
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(getContentResolver().openOutputStream(destUri));
                // Any failure while opening or writing is logged and leaves success false.
                success = cropped.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (final Exception e) {
                Ln.e(e, "Error writing cropped image to " + destUri);
            } finally {
                FileUtils.closeQuietly(out);
            }
        } catch (final Exception e) {
            Ln.e(e, "Error cropping image: %s", sourceUri);
        } finally {
            // The preview bitmap stays: it is still shown and may be saved again.
            if (cropped != null && cropped != croppedBitmap) {
                cropped.recycle();
            }
        }
        return success;
    }
}
