package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.LogoutRequest;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OutboxTest extends SyncAppTest {

    private IProgressionService service;
    private long time = System.currentTimeMillis();

    @Before
    public void logInAndBind() {
        logInWithTasks();
        service = service();
    }

    @Test
    public void queuedCommandsAreReplayedInOrderAndLeaveTheOutbox() {
        replay(edit("SC-1", "summary", "First"), edit("SC-1", "summary", "Second"));
        waitForOutbox();
        assertEquals("Second", serverTask(60).getSummary());
    }

    @Test
    public void failedCommandIsMarkedAndHoldsBackItsTaskWhileFaultedOneIsDropped() {
        CommandEntry bad = edit("SC-1", "noSuchField", "x"), later = edit("SC-1", "summary", "Later");
        CommandEntry gone = entry(new UpdateRecordFieldCommand("summary", RecordFieldType.FIELD, new RecordRef(RecordType.TASK, null, 9999), "y"), null);
        replay(bad, later, gone, edit("SC-2", "summary", "Other"));
        waitFor(() -> "Other".equals(serverTask(64).getSummary()) && syncThreadWaits(service));
        assertEquals("Replace air filter", serverTask(60).getSummary());
        List<CommandEntry> left = dao().getCommandEntries(null, null);
        assertEquals("the server's fault drops its command", 2, left.size());
        assertEquals(bad.getId(), left.get(0).getId());
        assertNotNull(left.get(0).getError());
        assertEquals(later.getId(), left.get(1).getId());
        assertNull(left.get(1).getError());
        assertEquals(SyncStatus.CONNECTION_STATUS_TASK_ERROR, SyncStatus.getInstance(RuntimeEnvironment.getApplication()).getConnectionStatusId());
    }

    @Test
    public void invalidSessionAbortsThePassAndEndsTheLocalSession() throws Exception {
        waitFor(() -> syncThreadWaits(service));
        LogoutRequest logout = new LogoutRequest(); // the session ends on the server (e.g. logged in elsewhere)
        logout.setCredentials(new Credentials(Utils.getPreference(RuntimeEnvironment.getApplication(), ProgressionPreference.UID)));
        server.port.logout(logout);
        replay(edit("SC-1", "summary", "Late"));
        waitFor(() -> !Utils.isLoggedIn(RuntimeEnvironment.getApplication()));
        assertEquals("Replace air filter", serverTask(60).getSummary());
        assertEquals("the command waits for the next session", 1, dao().getCommandEntriesCount(null));
    }

    private CommandEntry edit(String code, String field, String value) {
        String uid = dao().getTaskUid(code);
        return entry(new UpdateRecordFieldCommand(field, RecordFieldType.FIELD, new RecordRef(RecordType.TASK, uid, 0), value), uid);
    }

    private CommandEntry entry(UpdateRecordFieldCommand command, String taskUid) {
        return new CommandEntry(new Date(time++), command, taskUid == null ? null : List.of(taskUid));
    }

    /** Queues the entries together while the sync thread is idle, then wakes it as queueCommand(..., forceSync) does. */
    private void replay(CommandEntry... entries) {
        waitFor(() -> syncThreadWaits(service));
        ProgressionServiceConnection connection = new ProgressionServiceConnection();
        synchronized (dao()) {
            for (int i = 0; i < entries.length; i++) {
                dao().queueCommand(RuntimeEnvironment.getApplication(), connection, entries[i], i == entries.length - 1);
            }
        }
    }
}
