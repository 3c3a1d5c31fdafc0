package cc.diffusion.progression.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a signature captured by DrawingPanel (content type image/x-progression-signature-v2).
 * The vectors are big-endian: each stroke starts with an absolute point as two ints, followed by
 * points relative to the previous one as two shorts; a single short of -32768 lifts the pen.
 */
public final class ProgressionSignatureDecoder {

    private static final int MARGIN = 10;

    private ProgressionSignatureDecoder() {
    }

    /**
     * Draws the strokes in black on white, cropped to the signature plus a small margin.
     *
     * @throws IllegalArgumentException when the vectors are malformed or hold no point
     */
    public static Bitmap signatureToBitmap(byte[] vectors) {
        ByteBuffer buffer = ByteBuffer.wrap(vectors);
        List<Path> paths = new ArrayList<>();
        Path path = null;
        int x = 0;
        int y = 0;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        while (buffer.hasRemaining()) {
            if (path == null) {
                if (buffer.remaining() < 8) {
                    throw new IllegalArgumentException("Invalid signature: a stroke must start with two ints");
                }
                x = buffer.getInt();
                y = buffer.getInt();
                path = new Path();
                path.moveTo(x, y);
                path.lineTo(x, y);
                paths.add(path);
            } else {
                if (buffer.remaining() < 2) {
                    throw new IllegalArgumentException("Invalid signature: a short is expected");
                }
                short xdiff = buffer.getShort();
                if (xdiff == Short.MIN_VALUE) {
                    path = null;
                    continue;
                }
                if (buffer.remaining() < 2) {
                    throw new IllegalArgumentException("Invalid signature: a short is expected");
                }
                x += xdiff;
                y += buffer.getShort();
                path.lineTo(x, y);
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        if (paths.isEmpty()) {
            throw new IllegalArgumentException("Empty signature");
        }

        Bitmap bitmap = Bitmap.createBitmap(maxX - minX + 2 * MARGIN, maxY - minY + 2 * MARGIN, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(MARGIN - minX, MARGIN - minY);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);
        for (Path p : paths) {
            canvas.drawPath(p, paint);
        }
        return bitmap;
    }

    public static void writeTaskSignatureToPng(byte[] vectors, String filename) throws IOException {
        Bitmap bitmap = signatureToBitmap(vectors);
        FileOutputStream out = new FileOutputStream(filename);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
