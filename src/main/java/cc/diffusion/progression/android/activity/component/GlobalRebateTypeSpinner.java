/*
 * Shows a dropdown with two rebate kinds, percent and value, each item keyed by the enum's name.
 * fillList builds the adapter, preselects the given type, then installs a listener. The first
 * selection callback is skipped through the initializing flag; later ones mark the hosting
 * DirtyAware context dirty and run the optional runnable. select relies on the adapter that
 * fillList sets, so fillList must be called first.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.ws.mobile.base.GlobalRebateType;

import java.util.Arrays;

/**
 * Select for {@link GlobalRebateType}s
 */

public class GlobalRebateTypeSpinner extends AppCompatSpinner {

    /**
     * Cleared by the first selection callback, and only when the context is DirtyAware; nothing
     * sets it back to true, so a second fillList call does not skip another callback.
     */
    private boolean initializing = true;

    /**
     * May stay null; it only runs after the context has been marked dirty.
     */
    private Runnable onItemSelectedRunnable;

    public GlobalRebateTypeSpinner(@NonNull Context context) {
        super(context);
    }

    public GlobalRebateTypeSpinner(@NonNull Context context, int mode) {
        super(context, mode);
    }

    public GlobalRebateTypeSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GlobalRebateTypeSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GlobalRebateTypeSpinner(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Sets the runnable that will be executed when the item selection is modified
     *
     * @param onItemSelectedRunnable the runnable to execute
     */
    public void setOnItemSelectedRunnable(Runnable onItemSelectedRunnable) {
        this.onItemSelectedRunnable = onItemSelectedRunnable;
    }

    /**
     * Fills the spinner with the {@link GlobalRebateType}s
     */
    public void fillList(GlobalRebateType globalRebateType) {

        // The list order fixes the positions: PERCENT is 0 and VALUE is 1, which is why select
        // falls back to PERCENT.
        ArrayAdapter<SpinnerSimpleItem> adapter = new ArrayAdapter<>(getContext(),
                R.layout.global_rebate_spinner_item, Arrays.asList(
                new SpinnerSimpleItem(GlobalRebateType.PERCENT.value(), getContext().getString(R.string.qboDiscountPercent)),
                new SpinnerSimpleItem(GlobalRebateType.VALUE.value(), getContext().getString(R.string.qboDiscountValue))
        ));
        setAdapter(adapter);
        select(globalRebateType);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (getContext() instanceof DirtyAware) {
                    // For example, if the screen opens with VALUE, the spinner's initial callback
                    // only clears the flag; a later pick of PERCENT sets dirty and runs the
                    // runnable.
                    if (!initializing) {
                        ((DirtyAware) getContext()).setDirty();
                        if (onItemSelectedRunnable != null) {
                            onItemSelectedRunnable.run();
                        }
                    } else {
                        initializing = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing
            }
        });
    }

    /**
     * Select the {@code globalRebateType}
     *
     * @param globalRebateType the {@code globalRebateType} to select
     */
    public void select(GlobalRebateType globalRebateType) {
        // A null type keeps the current selection.
        if (globalRebateType == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayAdapter<SpinnerSimpleItem> adapter = (ArrayAdapter<SpinnerSimpleItem>) getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SpinnerSimpleItem item = adapter.getItem(i);
            // Matches on the enum name, so VALUE matches the item at position 1.
            if ((item != null) && item.getValue().equals(globalRebateType.value())) {
                setSelection(i);
                return;
            }
        }
        // With no match, the first item is selected.
        setSelection(0);
    }

}
