/*
 * Answers whether a module is installed or active by passing its alias to the ProgressionDao
 * obtained from the given Context; apart from holding that DAO reference, the class keeps no state
 * of its own.
 */
package cc.diffusion.progression.android.provider;

import android.content.Context;

import cc.diffusion.progression.android.dao.ProgressionDao;

public class ModuleStateProviderImpl implements ModuleStateProvider {

    private final ProgressionDao progressionDao;

    public ModuleStateProviderImpl(Context context) {
        this.progressionDao = ProgressionDao.getInstance(context);
    }

    @Override
    public boolean isModuleInstalled(String moduleAlias) {
        return progressionDao.isCieHasModule(moduleAlias);
    }

    @Override
    public boolean isModuleActive(String moduleAlias) {
        return progressionDao.isCieHasModuleEnabled(moduleAlias);
    }
}
