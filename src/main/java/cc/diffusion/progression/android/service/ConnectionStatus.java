/*
 * Maps each connection state to a numeric id and to a pair of color resources, one for the action
 * bar and one for the status bar, resolving them to color values against a Context on each call;
 * fromId turns a stored id back into its constant.
 */
package cc.diffusion.progression.android.service;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import cc.diffusion.progression.android.R;

public enum ConnectionStatus {
    UNKNOWN(0, R.color.actionBarUnknown, R.color.statusBarUnknown),
    OK(1, R.color.actionBarOk, R.color.statusBarOk),
    ERROR(2, R.color.actionBarError, R.color.statusBarError),
    /**
     * INVALID_SESSION reuses the ERROR colors, so both show the same bars; only the id tells them
     * apart.
     */
    INVALID_SESSION(3, R.color.actionBarError, R.color.statusBarError),
    TASK_ERROR(4, R.color.actionBarTaskError, R.color.statusBarTaskError);

    private final int id;
    private final int actionBarColorId;
    private final int statusBarColorId;

    ConnectionStatus(final int id, final int actionBarColorId,
                     final int statusBarColorId) {
        this.id = id;
        this.actionBarColorId = actionBarColorId;
        this.statusBarColorId = statusBarColorId;
    }

    public int getId() { return id; }

    public int getActionBarColor(Context ctx) {
        return ctx.getResources().getColor(actionBarColorId);
    }
    public Drawable getActionBarDrawable(Context ctx) {
        return new ColorDrawable(getActionBarColor(ctx));
    }

    public int getStatusBarColor(Context ctx) {
        return ctx.getResources().getColor(statusBarColorId);
    }

    /**
     * Linear scan over every constant; an id with no match, such as 5, returns null, so callers
     * must handle null.
     */
    public static ConnectionStatus fromId(int id) {
        for (ConnectionStatus status: values()) {
            if (status.getId() == id) {
                return status;
            }
        }

        return null;
    }
}
