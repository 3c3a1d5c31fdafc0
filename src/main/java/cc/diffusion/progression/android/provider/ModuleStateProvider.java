package cc.diffusion.progression.android.provider;

/**
 * Provider responsible for checking module installed & activated states.
 */
public interface ModuleStateProvider {

    /**
     * Check if the given module identified by its alias is installed in the current CIE context.
     * @param moduleAlias the Module Alias
     * @return true if the Module is installed, false otherwise.
     */
    boolean isModuleInstalled(String moduleAlias);


    /**
     * Check if the given module identified by its alias is enabled in the current CIE context.
     * @param moduleAlias the Module Alias
     * @return true if the Module is enabled, false otherwise.
     */
    boolean isModuleActive(String moduleAlias);

}
