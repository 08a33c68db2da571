package com.selrevex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap, whatever the
 * URI holds; a phone decodes the image there. This shadow, named in robolectric.properties, runs the
 * framework's own code again, so photos from the contacts store and the camera arrive as they are.
 * For a URI with no scheme a phone's ContentResolver finds no provider and throws
 * FileNotFoundException, where Robolectric's hands back a stream that fails on reading.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        if (uri.getScheme() == null) {
            throw new FileNotFoundException("No content provider: " + uri);
        }
        return reflector(MediaReflector.class).getBitmap(resolver, uri);
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }
}
