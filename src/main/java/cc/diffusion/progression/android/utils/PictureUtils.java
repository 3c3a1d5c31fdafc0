package cc.diffusion.progression.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Decoding of photos at a bounded size, and their EXIF orientation.
 */
public final class PictureUtils {

    private static final Logger log = Logger.getLogger(PictureUtils.class);

    private PictureUtils() {
    }

    /**
     * Decodes the image subsampled by the largest power of two that keeps it at least as large as
     * maxWidth x maxHeight, so the bitmap is never much larger than needed.
     *
     * @return null when the file cannot be decoded
     */
    public static Bitmap decodeImageFileToBitmap(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Size in pixels as stored in the file, before any EXIF rotation.
     */
    public static ImageDimensions getImageDimensions(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new ImageDimensions(options.outWidth, options.outHeight);
    }

    /**
     * @return the clockwise rotation (0, 90, 180 or 270) the EXIF orientation asks for
     */
    public static int getRotatedDegree(File file) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Turns the bitmap decoded from file upright. When the orientation cannot be read or needs no
     * rotation, the bitmap itself is returned.
     */
    public static Bitmap rotate(Bitmap bitmap, File file) {
        int degrees;
        try {
            degrees = getRotatedDegree(file);
        } catch (IOException e) {
            log.warn("Unable to read the orientation of " + file, e);
            return bitmap;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static class ImageDimensions {
        private final int width;
        private final int height;

        public ImageDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
