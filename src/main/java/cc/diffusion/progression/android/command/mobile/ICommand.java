package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * A server operation, run at once or queued as a CommandEntry and replayed by the sync thread.
 */
public interface ICommand {

	/**
	 * Sends the command and applies the answer to the local dao. The returned intents, if any,
	 * are broadcast by the caller.
	 */
	Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception;

}
