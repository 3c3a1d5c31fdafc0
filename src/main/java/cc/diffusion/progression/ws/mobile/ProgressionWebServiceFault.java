/*
 * Checked exception that can carry a message-level fault object alongside the usual message and
 * cause, plus a flag that is true unless the four-argument constructor or the setter changes it.
 * The wrapped type has the same simple name as this class, so it is written fully qualified
 * throughout.
 */
package cc.diffusion.progression.ws.mobile;

public class ProgressionWebServiceFault extends Exception {
    public static final long serialVersionUID = 20130705160404L;

    /**
     * Set only by the four-argument constructor and the setter; every other constructor leaves it
     * true.
     */
    private boolean returnHttpError500 = true;
    private cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault;

    public ProgressionWebServiceFault() {
        super();
    }

    public ProgressionWebServiceFault(String message) {
        super(message);
    }

    public ProgressionWebServiceFault(String message, Throwable cause) {
        super(message, cause);
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault) {
        super(message);
        this.progressionWebServiceFault = progressionWebServiceFault;
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault, Throwable cause) {
        super(message, cause);
        this.progressionWebServiceFault = progressionWebServiceFault;
    }

    /**
     * Returns null when the exception was built with one of the first three constructors.
     */
    public cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault getFaultInfo() {
        return progressionWebServiceFault;
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault, Throwable cause, boolean returnHttpError500) {
        super(message, cause);
        this.progressionWebServiceFault = progressionWebServiceFault;
        this.returnHttpError500 = returnHttpError500;
    }

    public boolean isReturnHttpError500() {
        return returnHttpError500;
    }

    public void setReturnHttpError500(boolean returnHttpError500) {
        this.returnHttpError500 = returnHttpError500;
    }
}
