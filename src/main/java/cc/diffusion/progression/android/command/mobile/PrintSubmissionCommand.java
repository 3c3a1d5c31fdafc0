/*
 * Command that asks the server to print or send a record. execute copies the stored record
 * reference, print type, mode and recipient, together with the caller's credentials, into a
 * SendPrintRequest and submits it through the web-service port.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.PrintMode;
import cc.diffusion.progression.ws.mobile.base.PrintType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.SendPrintRequest;

import org.apache.log4j.Logger;

public class PrintSubmissionCommand extends BaseCommand {

	/**
	 * Fixed identifier for Java serialization of this command.
	 */
	private static final long serialVersionUID = -3000113792142432914L;
	private static final Logger log = Logger.getLogger(PrintSubmissionCommand.class);

	protected String entityType;
	protected RecordRef tx;
	protected PrintType printType;
	protected PrintMode mode;
	protected String recipient;

	public PrintSubmissionCommand(String entityType, RecordRef tx, PrintType printType, PrintMode mode, String recipient) {
		this.entityType = entityType;
		this.tx = tx;
		this.printType = printType;
		this.mode = mode;
		this.recipient = recipient;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		SendPrintRequest request = new SendPrintRequest();
		request.setCredentials(credentials);
		request.setRecordRef(tx);
		request.setMode(mode);
		request.setPrintType(printType);
		request.setRecipient(recipient);
		port.sendPrint(request);
		return null;
	}

}
