/*
 * Warns the user when a file exceeds 250 * 1024 * 1024 = 262,144,000 bytes. checkAndShow compares
 * the size and, when too large, shows a non-cancelable message with both sizes formatted by
 * commons-io, returning true so the caller can stop.
 */
package cc.diffusion.progression.android.dialog;

import android.app.AlertDialog;
import android.content.Context;

import cc.diffusion.progression.android.R;

import org.apache.commons.io.FileUtils;

public class FileToLargeDialogHelper {
    private FileToLargeDialogHelper() {
    }

    public static void show(Context context, long fileSize) {
        final var builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(context.getString(R.string.fileTooLarge, FileUtils.byteCountToDisplaySize(fileSize), FileUtils.byteCountToDisplaySize(250 * 1024 * 1024)));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        });
        builder.show();
    }

    public static boolean checkAndShow(Context context, long fileSize) {
        // Strictly greater, so a file of exactly 262,144,000 bytes is accepted; the product fits
        // in an int.
        if (fileSize > (250 * 1024 * 1024)) {
            FileToLargeDialogHelper.show(context, fileSize);
            return true;
        }

        return false;
    }
}
