package cc.diffusion.progression.android.service;

public interface AsyncJobCallback {

    /**
     * Runs on the UI thread after the dialog closes; ok means no failure reason.
     */
    public void execute(final AsyncJob job, final boolean ok);

}
