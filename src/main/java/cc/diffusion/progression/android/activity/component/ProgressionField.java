package cc.diffusion.progression.android.activity.component;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;

/**
 * An input view of an edit screen. A user change to the view marks the field dirty, and the
 * screen with it. Fields sort by their index, the order they were added in.
 */
public class ProgressionField implements Comparable<ProgressionField> {

	private final DirtyAware dirtyAware;
	private final View component;
	private String fieldKey;
	private int index;
	private boolean dirty;

	public ProgressionField(DirtyAware dirtyAware, View component) {
		this.dirtyAware = dirtyAware;
		this.component = component;

		TextView textView = null;
		if (component instanceof ComboBox) {
			textView = ((ComboBox) component).getTextView();
		} else if (component instanceof CompoundButton) {
			((CompoundButton) component).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setDirty();
				}
			});
		} else if (component instanceof TextView) {
			textView = (TextView) component;
		}
		if (textView != null) {
			textView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					setDirty();
				}
			});
		}
	}

	public View getComponent() {
		return component;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Also true when the view itself carries the is_dirty tag (a default value applied, a date
	 * picked).
	 */
	public boolean isDirty() {
		return dirty || Boolean.TRUE.equals(component.getTag(R.integer.is_dirty));
	}

	public void setDirty() {
		dirty = true;
		if (dirtyAware != null) {
			dirtyAware.setDirty();
		}
	}

	@Override
	public int compareTo(ProgressionField other) {
		return Integer.compare(index, other.index);
	}
}
