/*
 * Field widget for a link to another record: it shows the linked record's label next to one icon
 * button. The button's tag holds its current action. A value with a non-zero id gets a trash icon
 * that clears it, and an empty value gets a search icon that opens EntitySearchActivity. A
 * registered OnClickButton replaces this default click handling. getValue returns the widget's own
 * RecordRef, which setValue overwrites in place.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.Visibility;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class WidgetEntity extends LinearLayout {
	public static final int LAYOUT = R.layout.widget_entity;
	private ProgressionActivity progressionActivity;
	private ImageButton button;
	private RecordRef value;
	private PropertyDefinition propDef;
	private String propertyNamePrefix;
	private String fieldKey;
	private OnClickButton onClickButton;

	public WidgetEntity(Context context, PropertyDefinition propDef, RecordRef value, String propertyNamePrefix, String fieldKey) {
		super(context);
		// The context must be a ProgressionActivity, or this cast throws.
		this.progressionActivity = (ProgressionActivity) context;
		this.propDef = propDef;
		this.propertyNamePrefix = propertyNamePrefix;
		this.fieldKey = fieldKey;
		inflate(context, LAYOUT, this);
		button = (ImageButton) findViewById(R.id.button);
		// The button is only made visible for read-write properties; otherwise it keeps the
		// visibility set by the layout.
		if (propDef.getVisibility() == cc.diffusion.progression.ws.mobile.base.Visibility.READ_WRITE) {
			button.setVisibility(View.VISIBLE);
		}
		button.setOnClickListener(listener);
		// setValue copies the id and label into this object rather than keeping the caller's
		// RecordRef.
		this.value = new RecordRef();
		setValue(value);
	}
	
	public void setOnClickButton(OnClickButton onClickButton) {
		this.onClickButton = onClickButton;
	}

	public WidgetEntity setValue(RecordRef value) {
		String label = null;
		ButtonAction buttonAction = ButtonAction.search;
		if (value != null) {
			this.value.setId(value.getId());
			this.value.setLabel(value.getLabel());
			label = value.getLabel();
			// Id 0 means no linked record, so the button offers search; for example id 42 switches
			// it to delete.
			if (value.getId() == 0) {
				buttonAction = ButtonAction.search;
			} else {
				buttonAction = ButtonAction.delete;
			}
		} else {
			this.value.setId(0);
			this.value.setLabel(null);
		}
		TextView txtLabel = (TextView) findViewById(R.id.label);
		txtLabel.setText(label);
		setButtonAction(buttonAction);
		return this;
	}
	
	public RecordRef getValue() {
		return value;
	}

	private void setButtonAction(ButtonAction buttonAction) {
		// Leaves the tag and icon unchanged while the button is invisible.
		if (button.getVisibility() == View.INVISIBLE) {
			return;
		}
		button.setTag(buttonAction);
		switch (buttonAction) {
		case search:
			IconDrawable searchIcon = new IconDrawable(progressionActivity, FontAwesomeIcons.fa_search).sizeDp(24).color(Color.BLACK);
			button.setImageDrawable(searchIcon);
			break;
		case delete:
			IconDrawable deleteIcon = new IconDrawable(progressionActivity, FontAwesomeIcons.fa_trash).sizeDp(24).color(Color.BLACK);
			button.setImageDrawable(deleteIcon);
			break;
		}
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onClickButton != null) {
				onClickButton.onClickButton(WidgetEntity.this, v);
			} else {
				defaultOnClickButton();
			}
		}
	};
	
	public void defaultOnClickButton() {
		// Reads the action that setButtonAction last stored on the button.
		ButtonAction action = (ButtonAction) button.getTag();
		switch (action) {
		case search:
			showEntitySearchActivity(progressionActivity, propDef.getEntityName(), propDef.getName());
			break;
		case delete:
			// Clearing resets the id to 0 and the label to null, which switches the button back to
			// search.
			setValue(null);
			break;
		}
	}

	protected void showEntitySearchActivity(ProgressionActivity progressionActivity, String entityName, String propDefName) {
		final Intent intent = new Intent(progressionActivity, EntitySearchActivity.class);
		intent.putExtra("entityName", entityName);
		intent.putExtra("propDefName", propDefName);
		intent.putExtra("targetEntityName", propertyNamePrefix);
		intent.putExtra("fieldKey", fieldKey);
		// Request code 5 tags the result, and the extras pass along the property prefix and field
		// key with the search request.
		progressionActivity.startActivityForResult(intent, 5);
	}
	
	/**
	 * Lets a screen take over button clicks; when one is set, defaultOnClickButton is not called.
	 */
	public interface OnClickButton {
		public void onClickButton(WidgetEntity widget, View view);
	}
}
