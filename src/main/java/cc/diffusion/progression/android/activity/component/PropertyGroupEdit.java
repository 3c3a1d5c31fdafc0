package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Root of the prop_group_edit layout: a property group with a left and a right button in its
 * title bar. A ButtonSetuper decides what the buttons offer (their ButtonAction tag and icon);
 * an OnClickButton receives their clicks.
 */
public class PropertyGroupEdit extends LinearLayout {

	private ButtonSetuper buttonSetuper;
	private OnClickButton onClickButton;

	public PropertyGroupEdit(Context context) {
		super(context);
	}

	public PropertyGroupEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButton getLeftButton() {
		return (ImageButton) findViewById(R.id.leftBtn);
	}

	public ImageButton getRightButton() {
		return (ImageButton) findViewById(R.id.rightBtn);
	}

	public Drawable getIcon(ButtonAction action) {
		Icon icon;
		switch (action) {
		case create:
			icon = FontAwesomeIcons.fa_plus;
			break;
		case update:
			icon = FontAwesomeIcons.fa_pencil;
			break;
		case delete:
			icon = FontAwesomeIcons.fa_trash;
			break;
		default:
			icon = FontAwesomeIcons.fa_search;
		}
		return new IconDrawable(getContext(), icon).sizeDp(24).color(Color.BLACK);
	}

	/**
	 * Shows both buttons and sets them up right away.
	 */
	public void setButtonSetuper(ButtonSetuper buttonSetuper) {
		this.buttonSetuper = buttonSetuper;
		getLeftButton().setVisibility(View.VISIBLE);
		getRightButton().setVisibility(View.VISIBLE);
		setupButtons();
	}

	/**
	 * Sets the buttons up again, e.g. after the group's linked record changed.
	 */
	public void setupButtons() {
		if (buttonSetuper != null) {
			buttonSetuper.setupButton(this);
		}
	}

	public void setOnClickButton(OnClickButton onClickButton) {
		this.onClickButton = onClickButton;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PropertyGroupEdit.this.onClickButton.onClickButton(PropertyGroupEdit.this, (ImageButton) v);
			}
		};
		getLeftButton().setOnClickListener(listener);
		getRightButton().setOnClickListener(listener);
	}

	public interface ButtonSetuper {
		void setupButton(PropertyGroupEdit editGroup);
	}

	public interface OnClickButton {
		void onClickButton(PropertyGroupEdit editGroup, ImageButton button);
	}
}
