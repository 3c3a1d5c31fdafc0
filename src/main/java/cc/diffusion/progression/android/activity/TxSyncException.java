/*
 * Carries the uids of tasks whose sync failed, as a public list, with a fixed message.
 */
package cc.diffusion.progression.android.activity;

import java.util.ArrayList;

public class TxSyncException extends Exception {
    public final ArrayList<String> tasksUidError;

    public TxSyncException(ArrayList<String> tasksUidError){
        super("Error during task sync");
        this.tasksUidError = tasksUidError;
    }
}
