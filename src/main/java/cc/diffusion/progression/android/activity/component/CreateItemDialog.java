/*
 * Shows one button per allowed task item type, sorted by label, and optionally a "without type"
 * button that reports a null type. A tap calls the OnTypeSelectedListener with this dialog and the
 * chosen type, and the dialog is not dismissed here. When the context is a TaskItemListActivity, a
 * product search button starts the search and dismisses the dialog; for any other context, that
 * button's parent row is hidden. The whole layout is built in the constructor.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateItemDialog extends Dialog {

	/**
	 * fillTypeList sorts this list in place, so the order of the caller's list changes too.
	 */
	private List<TaskItemType> allowedTypes;
	private boolean allowNoTypeItem;
	private OnTypeSelectedListener onTypeSelectedListener;
	private Context context;

	public interface OnTypeSelectedListener {
		public void onClick(CreateItemDialog caller, TaskItemType taskItemType);
	}

	public CreateItemDialog(Context context, boolean allowNoTypeItem, List<TaskItemType> allowedTypes,
			OnTypeSelectedListener onTypeSelectedListener) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_item_create_dialog);
		this.allowNoTypeItem = allowNoTypeItem;
		this.allowedTypes = allowedTypes;
		this.onTypeSelectedListener = onTypeSelectedListener;

		Button searchProduct = (Button) findViewById(R.id.selectProduct);
		if (context instanceof TaskItemListActivity) {
			searchProduct.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
			     	((TaskItemListActivity) CreateItemDialog.this.context).startProductSearch(null, null);
					CreateItemDialog.this.dismiss();
				}
			});
			searchProduct.setCompoundDrawables(new IconDrawable(this.context,
					FontAwesomeIcons.fa_search).actionBarSize().color(
					Utils.getDefaultColor(this.context)), null, null, null);
			searchProduct.setBackground(context.getResources().getDrawable(android.R.drawable.btn_default));
		} else {
			((LinearLayout) searchProduct.getParent()).setVisibility(View.GONE);
		}
		fillTypeList();
	}

	protected void fillTypeList() {
		LinearLayout typeList = (LinearLayout) findViewById(R.id.typeList);
		// The untyped button is added first, so it sits above the sorted types, and it passes null
		// to the listener.
		if (allowNoTypeItem) {
			Button withoutType = new Button(context);
			withoutType.setTextColor(Utils.getDefaultColor(context));
			withoutType.setText(R.string.withoutType);
			withoutType.setOnClickListener(new TypeClickListener(this, null));
			typeList.addView(withoutType);
		}
		// compareTo is case-sensitive, so uppercase labels sort before lowercase ones; for
		// example, "Zinc" comes before "apple".
		Collections.sort(allowedTypes, new Comparator<Type>() {
			public int compare(Type lhs, Type rhs) {
				return lhs.getLabel().compareTo(rhs.getLabel());
			}
		});
		for (TaskItemType itemType : allowedTypes) {
			Button button = new Button(context);
			button.setTextColor(Utils.getDefaultColor(context));
			button.setText(itemType.getLabel());
			button.setOnClickListener(new TypeClickListener(this, itemType));
			typeList.addView(button);
		}
	}

	/**
	 * Ties one type, or null, to a button and forwards taps to the dialog's listener without
	 * dismissing the dialog.
	 */
	private class TypeClickListener implements View.OnClickListener {

		private TaskItemType taskItemType;
		private CreateItemDialog createItemDialog;

		public TypeClickListener(CreateItemDialog createItemDialog,
				TaskItemType taskItemType) {
			this.taskItemType = taskItemType;
			this.createItemDialog = createItemDialog;
		}

		@Override
		public void onClick(View v) {
			// A tap throws NullPointerException if the listener given to the constructor was null.
			onTypeSelectedListener.onClick(createItemDialog, taskItemType);
		}
	}

}
