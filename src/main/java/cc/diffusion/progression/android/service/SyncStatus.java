/*
 * Holds one of five connection status codes, read from a stored preference by getInstance, and
 * saved and broadcast by setConnectionStatusId when it changes. setActionBarColor maps the current
 * code to a pair of color resources. It paints the support action bar, the status bar on API 21
 * and later, and the platform title text. Each instance keeps its own copy of the code, so other
 * instances see a change only after being rebuilt from the preference, usually in response to the
 * broadcast.
 */
package cc.diffusion.progression.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

import org.apache.log4j.Logger;

public class SyncStatus {
  /**
   * Codes are stored in the preference as decimal strings; unknown (0) is also the fallback when
   * the stored text cannot be parsed.
   */
  public static final int CONNECTION_STATUS_UNKNOWN = 0;
  public static final int CONNECTION_STATUS_OK      = 1;
  public static final int CONNECTION_STATUS_ERROR   = 2;
  public static final int CONNECTION_STATUS_INVALID_SESSION = 3;
  public static final int CONNECTION_STATUS_TASK_ERROR = 4;

   private static final Logger LOG = Logger.getLogger(SyncStatus.class);
  /**
   * Used for preferences, broadcasts and color resources; setActionBarColor only acts when this
   * context is an activity.
   */
  private Context ctx;
  private int connectionStatusId = CONNECTION_STATUS_UNKNOWN;

  private SyncStatus(Context ctx, int connectionStatusId) {
    this.ctx = ctx;
    this.connectionStatusId = connectionStatusId;
  }

  /**
   * Each call builds a new instance from the preference; a missing preference falls back to the
   * default "0", which is unknown.
   */
  public static SyncStatus getInstance(Context ctx) {

    String propertyStatus =
        Utils.getPreference(ctx, ProgressionPreference.SYNC_STATUS, "0");
    int connectionStatusId = CONNECTION_STATUS_UNKNOWN;

    // A non-numeric stored value, for example "abc", leaves the status at unknown instead of
    // throwing; any parse exception is swallowed.
    try {
      connectionStatusId = Integer.parseInt(propertyStatus);
    } catch (Exception e) {
      // c'est pas grave
    }

    return new SyncStatus(ctx, connectionStatusId);
  }

  public synchronized int getConnectionStatusId() {
    return connectionStatusId;
  }

  /**
   * The change test compares against this instance's in-memory value, not the preference.
   */
  public void setConnectionStatusId(int connectionStatusId) {
    // on sauvegarde en preference que si la valeur change
    // et on envoie un broadcast pour que les activités (en fond et à l'avant plan
    // le connaissent.
    if (connectionStatusId != this.connectionStatusId) {
      // Going from 1 to 2 saves "2" and broadcasts once; setting 2 again writes nothing and sends
      // nothing.
      Utils.savePreference(ctx, ProgressionPreference.SYNC_STATUS, String.valueOf(connectionStatusId));
      Intent intent = new Intent();
      intent.setAction("cc.diffusion.progression.android.ACTION_SYNC_STATUS");
      intent.addCategory("cc.diffusion.progression.android.STATUS");
      // setPackage limits delivery of the broadcast to receivers inside this application package.
      intent.setPackage("cc.diffusion.progression.android");
      ctx.sendBroadcast(intent);
    }
    // Assigned after the comparison so the check above still sees the previous value.
    this.connectionStatusId = connectionStatusId;

  }

  /**
   * Pair of resolved color ints, one for the action bar and one for the status bar.
   */
  private class StatusColors {
    int backgroundActionBar;
    int backgroundStatusBar;

    public StatusColors(int backgroundActionBar, int backgroundStatusBar) {
      this.backgroundActionBar = backgroundActionBar;
      this.backgroundStatusBar = backgroundStatusBar;
    }
  }

  /**
   * Error and invalid session share the error colors; unknown and any code outside 1 to 4 fall to
   * the default branch and get the unknown colors.
   */
  private StatusColors getStatusBackgroundColor() {
    switch (getConnectionStatusId()) {
    case CONNECTION_STATUS_OK:
      return new StatusColors(ctx.getResources().getColor(R.color.actionBarOk),
          ctx.getResources().getColor(R.color.statusBarOk));
    case CONNECTION_STATUS_ERROR:
    case CONNECTION_STATUS_INVALID_SESSION:
      return new StatusColors(ctx.getResources().getColor(R.color.actionBarError),
          ctx.getResources().getColor(R.color.statusBarError));
    case CONNECTION_STATUS_TASK_ERROR:
      return new StatusColors(ctx.getResources().getColor(R.color.actionBarTaskError),
          ctx.getResources().getColor(R.color.statusBarTaskError));
    default:
      return new StatusColors(ctx.getResources().getColor(R.color.actionBarUnknown),
          ctx.getResources().getColor(R.color.statusBarUnknown));
    }
  }

  /**
   * Colore la barre d'action et la barre d'état selon le statut de synchronisation.
  **/
  public void setActionBarColor() {
    // Contexts that are not activities, such as a service, leave the bars untouched.
    if (ctx instanceof FragmentActivity) {
      AppCompatActivity ver = (AppCompatActivity) ctx;
      ActionBar sab;
      // A failure to obtain the action bar is logged and ends the method, and so does a null
      // action bar, so nothing is colored in either case.
      try {
        sab = ver.getSupportActionBar();
        if (sab == null) {
          return;
        }
      } catch (Exception e) {
        LOG.error(e);
        return;
      }
      StatusColors colors = getStatusBackgroundColor();

      sab.setBackgroundDrawable(new ColorDrawable(colors.backgroundActionBar));
      // setStatusBarColor exists from API 21; the window must draw system bar backgrounds and must
      // not be translucent for the color to show.
      if (Build.VERSION.SDK_INT >= 21) {
        Window window = ver.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(colors.backgroundStatusBar);
      }
      // getIdentifier returns 0 when the platform has no such id, and then the title recoloring is
      // skipped, as it is when the view is not found.
      int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

      if (titleId > 0) {
        TextView title = (TextView) ver.findViewById(titleId);
        if (title != null) {
          title.setTextColor(Color.WHITE);
        }
      }
    }
  }
}
