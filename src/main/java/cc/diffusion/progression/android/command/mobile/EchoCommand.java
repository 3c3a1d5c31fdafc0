/*
 * Sends an echo request carrying the given credentials through the port and discards the reply. It
 * changes no local data, returns null, and lets any exception from the port call propagate.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.message.EchoRequest;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class EchoCommand extends BaseCommand implements Serializable {
	private static final Logger log = Logger.getLogger(EchoCommand.class);
	
	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		EchoRequest echoRequest = new EchoRequest();
		echoRequest.setCredentials(credentials);
		port.echo(echoRequest);
		return null;
	}

}
