/*
 * Unchecked error naming an unavailable module; the name is kept for getModule and embedded in the
 * message.
 */
package cc.diffusion.progression.android.api;

public class MissingModuleException extends RuntimeException {
    private final String module;
    public MissingModuleException(String module){
        super("Module " + module + " is not available");
        this.module = module;
    }

    public String getModule() {
        return module;
    }
}
