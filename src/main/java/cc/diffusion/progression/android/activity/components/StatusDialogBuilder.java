/*
 * Builds a cancelable status dialog. Its scrollable text comes from Utils.getStatusSb with web
 * addresses linkified, and its single OK button only closes the dialog.
 */
package cc.diffusion.progression.android.activity.components;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.Utils;

public class StatusDialogBuilder {
  private static final int PADDING = 5;

  public static AlertDialog create(Context ctx, ProgressionServiceConnection pg) {
    StringBuffer sb = new StringBuffer();

    String title = ctx.getString(R.string.status);

    ProgressionDao dao = ProgressionDao.getInstance(ctx);
    dao.getProfile();

    TextView tw = new TextView(ctx);
    tw.setMovementMethod(new ScrollingMovementMethod());
    tw.setPadding(PADDING, PADDING, PADDING, PADDING);
    // With links not clickable, Linkify leaves the scrolling movement method in place, so long
    // status text still scrolls.
    tw.setLinksClickable(false);

    tw.setText(Utils.getStatusSb(ctx));
    Linkify.addLinks(tw, Linkify.WEB_URLS);

    // A null listener on the positive button means OK just dismisses the dialog.
    AlertDialog ad = new AlertDialog.Builder(ctx).setTitle(title).setCancelable(true).setIcon(R.drawable.icon)
        .setPositiveButton(ctx.getString(android.R.string.ok), null).setView(tw).create();

    return ad;
  }
}
