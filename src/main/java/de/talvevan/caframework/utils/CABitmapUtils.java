/*
 * Decodes the stream of a CAInputFile into a Bitmap and closes the stream. It returns null when
 * the file supplies no stream or when the data cannot be decoded.
 */
package de.talvevan.caframework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.talvevan.caframework.gpl.connectionmanager.CAInputFile;

import java.io.InputStream;

import timber.log.Timber;

public final class CABitmapUtils {

    private CABitmapUtils() {

        // not called
    }

    public static Bitmap getBitmap(CAInputFile file) {

        InputStream is = file.getInputStream();
        Bitmap        bitmap;

        if (is != null) {
            bitmap = BitmapFactory.decodeStream(is);

            // A failed close is only logged; the decoded bitmap is still returned.
            try {
                is.close();
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            bitmap = null;
        }

        return bitmap;
    }
}
