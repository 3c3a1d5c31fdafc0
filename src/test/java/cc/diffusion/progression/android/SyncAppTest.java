package cc.diffusion.progression.android;

import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the synchronisation tests: the bound sync service, its idle sync thread, server tasks. */
abstract class SyncAppTest extends AppTest {

    IProgressionService service() {
        ProgressionServiceConnection connection = new ProgressionServiceConnection();
        connection.bindToContext(RuntimeEnvironment.getApplication());
        waitFor(connection::isBinded);
        return connection.getProgressionService();
    }

    /** Starts a sync pass as the "Sync" menu (forced) or a push (not forced) does; tests wait for its outcome. */
    void sync(boolean force) {
        IProgressionService service = service();
        waitFor(() -> syncThreadWaits(service)); // a wake-up sent during a pass is lost by the thread
        service.fireSyncTasks(force);
    }

    /** True when the service's sync thread is idle, waiting to be woken. */
    static boolean syncThreadWaits(IProgressionService service) {
        Thread thread = (Thread) field(service, "syncThread");
        return thread != null && thread.getState() == Thread.State.WAITING;
    }

    Task serverTask(long id) {
        return (Task) server.store.byId.get(id);
    }

    /** A field that has no getter: received/opened of a server task, the sync thread of the service. */
    static Object field(Object record, String name) {
        try {
            java.lang.reflect.Field f = record.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static RecordRef hr(long id) {
        return new RecordRef(RecordType.HUMAN_RESOURCE, null, id);
    }
}
