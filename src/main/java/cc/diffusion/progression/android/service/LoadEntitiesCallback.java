package cc.diffusion.progression.android.service;

public interface LoadEntitiesCallback {

    /**
     * Runs on the UI thread after the dialog closes; ok means no failure reason.
     */
    public void execute(final LoadEntitiesJob job, final boolean ok);

}
