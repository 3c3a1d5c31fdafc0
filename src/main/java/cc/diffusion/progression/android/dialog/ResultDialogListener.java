package cc.diffusion.progression.android.dialog;

/**
 * onResult is required. Cancel and stop are optional and do nothing by default.
 */
public interface ResultDialogListener<TResult> {

    void onResult(TResult result);

    default void onCancel(){
        // Do nothing by default
    }

    default void onStop(){
        // Do nothing by default
    }

}
