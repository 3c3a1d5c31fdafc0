package cc.diffusion.progression.android.command.mobile;

import java.io.Serializable;

/**
 * What the user typed on the login screen, handed to ProgressionService.login.
 */
public class LoginCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String server;
	private final String username;
	private final String password;

	private LoginCommand(String server, String username, String password) {
		this.server = server;
		this.username = username;
		this.password = password;
	}

	public static LoginCommand create(String server, String username, String password) {
		return new LoginCommand(server, username, password);
	}

	public String getServer() {
		return server;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
