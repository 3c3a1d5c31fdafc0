package cc.diffusion.progression.android.dialog;

/**
 * Every callback is optional; implement only the ones the caller needs.
 */
public interface OkayDialogListener {

    default void onOkay(){
        // Do nothing by default
    }

    default void onCancel(){
        // Do nothing by default
    }

    default void onStop(){
        // Do nothing by default
    }

}
