/*
 * Shows a short single-line text in a popup that can be dropped below an anchor view and
 * dismissed. The constructor builds the popup once. A centered TextView sits inside a vertical
 * LinearLayout with a fixed height of 40 and a width taken from the measured text. showAsDropDown,
 * dismiss and setTooltip pass straight through to the popup and its text view.
 */
package cc.diffusion.progression.android.activity.components;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Extending View gives access to getResources for the display metrics used to size the popup.
 */
public class Tooltip extends View {

  private PopupWindow popUp;
  private LinearLayout layout;
  private TextView tooltipView;
  private ViewGroup.LayoutParams params;

  public Tooltip(Activity parentScreen, String tooltip) {
    super(parentScreen);
    popUp = new PopupWindow(parentScreen);

    layout = new LinearLayout(parentScreen);

    tooltipView = new TextView(parentScreen);
    // One params object serves both the layout and the text view.
    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

    layout.setOrientation(LinearLayout.VERTICAL);

    layout.setLayoutParams(params);
    tooltipView.setText(tooltip);

    tooltipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
    tooltipView.setLayoutParams(params);
    // A single line keeps the text in the one row whose width was measured below.
    tooltipView.setSingleLine();

    layout.addView(tooltipView, params);

    popUp.setContentView(layout);

    Paint p = new Paint();
    p.setTypeface(tooltipView.getTypeface());

    // 40 is passed as raw pixels, unlike the width, which is converted from dp.
    popUp.setHeight(40);

    Resources r = getResources();
    // The text width is measured with a default Paint in the view's typeface, converted from dp,
    // and padded by 40. For example, width 100 at density 2 gives 200 + 40 = 240.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p.measureText(tooltip), r.getDisplayMetrics()) + 40;
    popUp.setWidth((int) Math.ceil(px));

    layout.setGravity(Gravity.CENTER);

    // Giving the text view the popup's full width lets center gravity center the text in the
    // popup.
    tooltipView.setWidth(popUp.getWidth());
    tooltipView.setGravity(Gravity.CENTER);
  }

  public void showAsDropDown(View anchor) {
    popUp.showAsDropDown(anchor);
  }

  public void dismiss() {
    popUp.dismiss();
  }

  /**
   * The popup keeps the width measured from the constructor's text.
   */
  public void setTooltip(String tooltip) {
    tooltipView.setText(tooltip);
  }
}
