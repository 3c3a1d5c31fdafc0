/*
 * Keeps one shared ServiceManager that binds a ProgressionServiceConnection to the given context
 * when init runs. Other code reaches the service through get().getProgressionService(), which
 * returns whatever the connection currently holds.
 */
package cc.diffusion.progression.android.service;

import android.content.Context;

/**
 * Access point for service connections from all activities in the app.
 * 
 */
public class ServiceManager {

  private static ServiceManager instance;

  private Context ctx;
  private ProgressionServiceConnection progressionServiceConnection;

  private ServiceManager(Context ctx) {
    this.ctx = ctx;

    progressionServiceConnection = new ProgressionServiceConnection();

    progressionServiceConnection.bindToContext(ctx);
  }

  /**
   * Each call builds and binds a new connection and replaces the stored instance.
   */
  public static synchronized ServiceManager init(Context ctx) {
    instance = new ServiceManager(ctx);
    return instance;
  }

  /**
   * Returns null until init has been called.
   */
  public static synchronized ServiceManager get() {
    return instance;
  }

  public IProgressionService getProgressionService() {
    return progressionServiceConnection.getProgressionService();
  }

}
