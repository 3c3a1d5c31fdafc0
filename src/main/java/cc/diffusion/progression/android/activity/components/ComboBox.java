/*
 * Pairs a single-line auto-complete text field with a down-arrow button in a horizontal row, where
 * the button opens the suggestion list of whatever adapter was set. The inner text view subclass
 * turns off filtering driven by typing, so the list appears only when the button calls
 * showDropDown. Text, text size and adapter calls go straight to that inner field.
 */
package cc.diffusion.progression.android.activity.components;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ComboBox extends LinearLayout {
  private ProgressionAutoCompleteTextView _text;
  private ImageButton _button;

  public ComboBox(Context context) {
    super(context);
    createChildControls(context);
  }

  public ComboBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    createChildControls(context);
  }

  /**
   * Replaces any filters already on the field with one length filter, so text longer than
   * maxLength is cut off as it is entered.
   */
  public void setMaxLength(int maxLength) {
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
    _text.setFilters(FilterArray);
  }

  /**
   * Both constructors call this, so each instance builds its own field and button.
   */
  private void createChildControls(final Context context) {
    setOrientation(HORIZONTAL);
    setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT));

    _text = new ProgressionAutoCompleteTextView(context);
    _text.setSingleLine();
    _text.setInputType(InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
      | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
      | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    // ORs the normal text variation into the flags just set, keeping the class and capitalisation,
    // correction and completion flags.
    _text.setRawInputType(_text.getInputType() | InputType.TYPE_TEXT_VARIATION_NORMAL);
    // A weight of 1.0 lets the field take up all width the button does not use.
    addView(_text, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

    _button = new ImageButton(context);
    _button.setImageResource(android.R.drawable.arrow_down_float);
    _button.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        _text.showDropDown();
      }
    });
    addView(_button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public void setAdapter(ArrayAdapter adapter) {
    _text.setAdapter(adapter);
  }

  public String getText() {
    return _text.getText().toString();
  }

  public void setText(String text) {
    _text.setText(text);
  }

  public AutoCompleteTextView getTextView() {
    return _text;
  }

  public void setTextSize(int unit, float size) {
    _text.setTextSize(unit, size);
  }

  private class ProgressionAutoCompleteTextView extends AutoCompleteTextView {

    public ProgressionAutoCompleteTextView(Context context) {
      super(context);
    }

    public ProgressionAutoCompleteTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public ProgressionAutoCompleteTextView(Context context, AttributeSet attrs,
                                           int defStyle) {
      super(context, attrs, defStyle);
    }

    /**
     * Any filtering runs with an empty string in place of the typed text, so the suggestions are
     * not narrowed by what was typed.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
      super.performFiltering("", keyCode);
    }

    /**
     * Returning false stops typing from opening the list by itself.
     */
    @Override
    public boolean enoughToFilter() {
      return false;
    }

  }
}
