/*
 * Mutable holder for a print request: the credentials, the record to print, its print type, the
 * delivery mode and the recipient. Each field has a plain getter and setter with no checks, so any
 * field stays null until it is set.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.PrintMode;
import cc.diffusion.progression.ws.mobile.base.PrintType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class SendPrintRequest {

    /**
     * Fields are protected, so subclasses can read and write them without the accessors.
     */
    protected Credentials credentials;
    protected RecordRef recordRef;
    protected PrintType printType;
    protected PrintMode mode;
    protected String recipient;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordRef getRecordRef() {
        return recordRef;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    public PrintType getPrintType() {
        return printType;
    }

    public void setPrintType(PrintType printType) {
        this.printType = printType;
    }

    public PrintMode getMode() {
        return mode;
    }

    public void setMode(PrintMode mode) {
        this.mode = mode;
    }

    public String getRecipient() {
        return recipient;
    }

    /**
     * The recipient is free text; nothing here checks it against the chosen mode.
     */
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

}
