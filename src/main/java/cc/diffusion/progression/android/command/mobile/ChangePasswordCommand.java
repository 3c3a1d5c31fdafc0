package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.message.ChangePasswordRequest;

/**
 * Changes the user's password. A refusal comes back as a fault whose message starts with the
 * server exception name, such as InvalidPasswordException.
 */
public class ChangePasswordCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the passwords stay out of the command JSON that is logged and queued: the
	 * command is meant to be run at once, not queued.
	 */
	private transient String newPassword;
	private transient String oldPassword;

	public ChangePasswordCommand(String newPassword, String oldPassword) {
		this.newPassword = newPassword;
		this.oldPassword = oldPassword;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		ChangePasswordRequest request = new ChangePasswordRequest();
		request.setCredentials(credentials);
		request.setNewPassword(newPassword);
		request.setOldPassword(oldPassword);
		port.changePassword(request);
		return null;
	}

}
