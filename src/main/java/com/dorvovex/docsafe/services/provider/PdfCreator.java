/*
 * Writes a PDF in which each image URI becomes one A4 page, read as JPEG through FileUtils. Each
 * page takes portrait or landscape orientation to match its image, which is scaled to fit inside a
 * 20-point margin and centred. An error on one image is logged and the loop moves to the next,
 * while an error of the writer itself deletes the target file.
 */
package com.dorvovex.docsafe.services.provider;

import android.net.Uri;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.helper.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import roboguice.util.Ln;

import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public final class PdfCreator {

    @Inject
    private FileUtils fileHelper;

    /**
     * Usable area of a portrait A4 page after a 20-point margin on each side; for landscape pages
     * the two values swap roles.
     */
    private final static float pageWidth = A4.PORTRAIT[0] - 40;
    private final static float pageHeight = A4.PORTRAIT[1] - 40;

    public void createPdf(File file, List<Uri> images) {
        PDF writer = null;
        try {
            try {
                writer = new PDF(new BufferedOutputStream(new FileOutputStream(file)));
                for (Uri uri : images) {
                    InputStream is = null;
                    try {
                        is = fileHelper.openInputStream(uri);
                        Image img = new Image(writer, is, ImageType.JPG);
                        final boolean landscape = img.getWidth() > img.getHeight();
                        float[] size = landscape ? A4.LANDSCAPE : A4.PORTRAIT;
                        Page pageCtx = new Page(writer, size);

                        if (landscape) {
                            // The smaller ratio wins so both sides fit: a 1000×500 image on
                            // landscape A4 (usable 802 by 555 points) gets min(802/1000, 555/500)
                            // = 0.802 and becomes 802×401.
                            img.scaleBy(Math.min(pageHeight / img.getWidth(), pageWidth / img.getHeight()));
                        } else {
                            img.scaleBy(Math.min(pageWidth / img.getWidth(), pageHeight / img.getHeight()));
                        }

                        // Centres within the usable area: for that image deltaX = (802 − 802) / 2
                        // = 0 and deltaY = (555 − 401) / 2 = 77, and adding the margin places it
                        // at (20, 97).
                        float deltaX = ((landscape ? pageHeight : pageWidth) - img.getWidth()) / 2;
                        float deltaY = ((landscape ? pageWidth : pageHeight) - img.getHeight()) / 2;
                        img.setPosition(deltaX + 20, deltaY + 20);
                        img.drawOn(pageCtx);
                    }
                    catch (Exception e) {
                        Ln.e(e);
                    }
                    finally {
                        FileUtils.closeQuietly(is);
                    }
                }
            }
            catch (Exception e) {
                Ln.e(e, "Error creating pdf in file %s", file.getName());
                // No file is left, so the caller finds no PDF to open instead of a truncated one.
                file.delete();
            }
        }
        finally {
            // The writer is closed even if writing failed; a file that fails to close is deleted.
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Exception e) {
                    Ln.e(e);
                    file.delete();
                }
            }
        }
    }
}
