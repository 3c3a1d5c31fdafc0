/*
 * Lays out, side by side, a single-line autocomplete text field and a caret button that opens the
 * field's drop-down. The inner text view never filters by what is typed: performFiltering always
 * passes empty text and enoughToFilter returns false, so the list appears only when showDropDown
 * is called, as the button does. With forceSelection the text field cannot take focus and
 * setEnabled leaves its enabled state alone.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.R;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class ComboBox extends LinearLayout {

	private ProgressionAutoCompleteTextView _text;
	private ImageButton _button;
	/**
	 * Only the two-argument constructor sets this. It must be assigned before createChildControls
	 * reads it; in the other constructors it stays false.
	 */
	private boolean forceSelection;

	public ComboBox(Context context) {
		super(context);
		createChildControls(context);
	}

	public ComboBox(Context context, boolean forceSelection) {
		super(context);
		this.forceSelection = forceSelection;
		createChildControls(context);
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		createChildControls(context);
	}

	/**
	 * Replaces any existing input filters with a single length limit; for example, 20 caps the
	 * text at 20 characters.
	 */
	public void setMaxLength(int value) {
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(value);
		_text.setFilters(filterArray);
	}

	public void setHint(CharSequence hint) {
		_text.setHint(hint);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// With forceSelection only the container's own enabled state changes; the text field keeps
		// its state.
		if (!forceSelection) {
			_text.setEnabled(enabled);
		}
	}

	private void createChildControls(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		_text = new ProgressionAutoCompleteTextView(context);
		_text.setSingleLine();
		_text.setFocusable(!forceSelection);

		_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				// Next and Done move focus forward from the whole combo box. Returning false in
				// both branches lets the editor's default handling still run.
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					ComboBox.this.requestFocus(View.FOCUS_FORWARD);
					return false;
				}
				return false;
			}
		});

		_text.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		_text.setRawInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

		// A weight of 1 gives the text field whatever width is left beside the button.
		addView(_text, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		_button = new ImageButton(context);
		_button.setBackground(null);
		// Adds 18 pixels of padding on the left and right, and keeps the button's existing top and
		// bottom padding.
		_button.setPadding(18, _button.getPaddingTop(), 18,
				_button.getPaddingBottom());
		_button.setImageDrawable(new IconDrawable(context,
				FontAwesomeIcons.fa_caret_down).sizeDp(16).colorRes(
				R.color.defaultText));
		_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Because enoughToFilter returns false, this call is the only place in this class
				// that opens the list.
				_text.showDropDown();
			}
		});
		addView(_button, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

	}

	public void setAdapter(ArrayAdapter adapter) {
		_text.setAdapter(adapter);
	}

	public String getText() {
		return _text.getText().toString();
	}

	public void setText(String value) {
		_text.setText(value);
	}

	public AutoCompleteTextView getTextView() {
		return _text;
	}

	private class ProgressionAutoCompleteTextView extends AutoCompleteTextView {

		public ProgressionAutoCompleteTextView(Context context) {
			super(context);
		}

		public ProgressionAutoCompleteTextView(Context context,
				AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ProgressionAutoCompleteTextView(Context context,
				AttributeSet attrs) {
			super(context, attrs);
		}

		// Always filter with empty text so the full list is shown
		@Override
		protected void performFiltering(CharSequence text, int keyCode) {
			String filterText = "";
			super.performFiltering(filterText, keyCode);

		}

		@Override
		public boolean enoughToFilter() {
			// Returning false means typing never triggers filtering or pops up the drop-down.
			return false;
		}

	}

	public void setTextSize(int pixel, float i) {
		_text.setTextSize(pixel, i);
	}

}
