/*
 * Provides a padded, transparent-background image button that shows a tooltip popup while it is
 * held down. All constructors end in the (Activity, String) one. That constructor creates the
 * Tooltip only for non-empty text and installs the touch listener that shows the popup on press
 * and hides it on release. An arbitrary extra object can be attached through getExtraInfo and
 * setExtraInfo for callers to read back.
 */
package cc.diffusion.progression.android.activity.components;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.utils.Utils;

public class ToolbarButton extends ImageButton {

  private Activity screen;
  private String tooltip;
  private Tooltip tooltipWindow;

  private Object extraInfo;

  public ToolbarButton(Activity screen, String tooltip, int imageResourceId, OnClickListener onClickListener) {
    this(screen, tooltip);
    setImageResource(imageResourceId);

    // With a null listener, no click listener is set.
    if (onClickListener != null) {
      setOnClickListener(onClickListener);
    }
  }

  public ToolbarButton(Activity screen, int tooltipResourceId, int imageResourceId, OnClickListener onClickListener) {
    this(screen, screen.getString(tooltipResourceId), imageResourceId, onClickListener);
  }

  public ToolbarButton(Activity screen, int tooltipResourceId) {
    this(screen, screen.getString(tooltipResourceId));
  }

  public ToolbarButton(Activity screen, String tooltip) {
    super(screen);
    this.screen = screen;
    this.tooltip = tooltip;

    // Empty text leaves tooltipWindow null, so setTooltip needs a button made with non-empty text.
    if (tooltip.length() > 0) {
      this.tooltipWindow = new Tooltip(this.screen, tooltip);
    }

    setOnTouchListener(new ButtonOnTouchListener());

    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    setPadding(10, 10, 10, 10);

    setScaleType(ImageView.ScaleType.CENTER);
    // Color 0 is fully transparent, so only the image shows.
    setBackgroundColor(0);
  }

  public Object getExtraInfo() {
    return extraInfo;
  }

  public void setExtraInfo(Object extraInfo) {
    this.extraInfo = extraInfo;
  }

  /**
   * Only the popup's text changes; the tooltip field used by onTouch and the popup width stay as
   * they were set at construction.
   */
  public void setTooltip(String tooltip) {
    tooltipWindow.setTooltip(tooltip);
  }

  private class ButtonOnTouchListener implements View.OnTouchListener {
    LayoutInflater inflater = screen.getLayoutInflater();

    public boolean onTouch(View v, MotionEvent event) {
      // Whitespace-only text gets a popup window but never shows it.
      if (!Utils.isBlankOrNull(tooltip)) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          tooltipWindow.showAsDropDown(v);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
          tooltipWindow.dismiss();
        }
      }
      // Returning false leaves the event unconsumed, so normal button handling and the click
      // listener still run.
      return false;
    }
  }
}
