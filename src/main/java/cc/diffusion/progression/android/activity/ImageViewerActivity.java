/*
 * Shows one image file in a WebView scaled so its width fills the screen and centred vertically,
 * and offers a delete button for the attachment it belongs to. onCreate reads the intent extras,
 * builds a small HTML page that points at the file's URI, and loads it with the file's folder as
 * base URL. setupActionButton shows the trash button only when the DAO grants delete permission on
 * "txattachment" and logicId is below 600. Confirming the delete removes the record locally,
 * detaches its ref from the task, queues a DeleteRecordCommand, and returns the updated task with
 * result code 4.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ImageViewerActivity extends BaseTaskActivity {

    private static final Logger log = Logger.getLogger(ImageViewerActivity.class);

    /**
     * Defaults to 0 when the extra is absent, which passes the below-600 check in
     * setupActionButton.
     */
    private int logicId;
    /**
     * May be null if the extra is absent; the delete click handler then returns without showing a
     * dialog.
     */
    private TaskAttachment attachment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        logicId = getIntent().getIntExtra("logicId", 0);
        attachment = (TaskAttachment) getIntent().getSerializableExtra("attachment");
        // task is not declared in this class, so this assigns the field inherited from
        // BaseTaskActivity that the delete handler later edits and returns.
        task = (Task) getIntent()
                .getSerializableExtra("task");

        final String filePath = getIntent().getStringExtra("filePath");

        // If the filePath extra is missing, new File(null) throws NullPointerException before
        // anything is shown.
        final File file = new File(filePath);
        final String filePathUri = Uri.fromFile(file).toString();
        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setPadding(0, 0, 0, 0);
        final PictureUtils.ImageDimensions imageDimensions = PictureUtils.getImageDimensions(filePath);
        // Percent zoom that makes the image as wide as the display; for example, a 1080-pixel
        // display and a 2160-pixel image give 50.
        final int scale = getScale(imageDimensions.getWidth());
        webView.setInitialScale(scale);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final StringBuilder stringBuilder = new StringBuilder();

        // Vertical margin that centers the scaled image on the screen
        final double marginTop = ((double) (metrics.heightPixels / 2)) - (
                ((double) imageDimensions.getHeight() * ((double) scale / 100)) / 2);

        stringBuilder.append("<html>");
        stringBuilder.append("<center>");

        stringBuilder.append("<img" +
                " src=\"").append(filePathUri).append("\" ");
        // marginTop is a double, so the attribute is written like vspace=710.0.
        stringBuilder.append(" vspace=").append(marginTop).append(" ");

        try {
            // Only a positive angle adds a class, built as "rotate" plus the degrees, for example
            // rotate90.
            final int degrees = PictureUtils.getRotatedDegree(new File(filePath));
            if (degrees > 0) {
                stringBuilder.append("class=\"rotate").append(degrees).append("\"");
            }
            // The page is closed and loaded inside the try, so an IOException from reading the
            // rotation leaves the WebView empty and only shows an error toast.
            stringBuilder.append("></html>");
            // The base URL is the image's own folder; the img src is already an absolute file URI.
            webView.loadDataWithBaseURL("file:///" + file.getParent(), stringBuilder.toString(), "text/html", "utf-8", "");
        } catch (final IOException e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupActionButton() {
        final FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.fab);
        // A single state set holding only 0 makes the same tint apply in every button state.
        actionButton.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)}));
        actionButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).color(Color.WHITE));
        if (dao.hasEntityPermission("txattachment", CRUDPermission.delete) && logicId < 600) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (attachment == null) {
                        return;
                    }
                    final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Both dialog buttons share this listener; only the positive button
                            // acts, and the negative one just closes the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (log.isDebugEnabled()) {
                                    log.debug(
                                            "remove TaskAttachment "
                                                    + ((attachment.getUID() != null) ? attachment.getUID() : " ")
                                                    + String.valueOf((attachment.getId() != null) ? attachment.getId() : 0l));
                                }
                                final RecordRef ref = RecordsUtils.createRecordRef(attachment);

                                // The record is removed from the local store and from the task's
                                // ref list before the server delete is queued, so the returned
                                // task no longer lists it.
                                dao.remove(ref);
                                task.getAttachmentRefs().getRecordRef().remove(ref);

                                dao.queueCommand(ImageViewerActivity.this, progressionServiceConnection, new DeleteRecordCommand(ref), task.getUID(), true);

                                final Intent intent = new Intent();
                                intent.putExtra("task", task);
                                // Callers must check for result code 4 to pick up the updated task
                                // from the "task" extra.
                                setResult(4, intent);
                                finish();
                            }

                        }
                    };

                    final AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewerActivity.this);
                    builder.setCancelable(false)
                            .setMessage(String.format(getString(R.string.deleteAttachment), attachment.getName() != null ? attachment.getName() : ""))
                            .setPositiveButton(R.string.yes, confirmListener)
                            .setNegativeButton(R.string.no, confirmListener)
                            .show();
                }
            });
        } else {
            actionButton.hide();
        }
    }

    /**
     * Computes display width divided by image width, times 100, truncated by intValue. An image
     * width of 0 makes the double division infinite, and intValue then yields Integer.MAX_VALUE.
     */
    private int getScale(final int originalWidth) {

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final double width = new Double(display.getWidth());
        final Double val = (new Double(width / new Double(originalWidth))) * 100d;
        return val.intValue();
    }
}
