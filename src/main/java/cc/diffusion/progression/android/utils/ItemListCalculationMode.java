package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.android.dao.ProgressionDao;

/**
 * Item list calculation mode, chosen from the accounting module enabled for the profile's company
 */
public enum ItemListCalculationMode {

    STANDARD,

    ACOMBA,

    SAGE50,

    QBO;

    /**
     * Modules are checked in order, so Acomba wins over Sage50, and Sage50 over QBO, when several
     * are enabled. Without a company, no module is checked.
     */
    public static ItemListCalculationMode get(ProgressionDao dao) {
        if (dao.getProfile().getCie() == null) {
            return STANDARD;
        } else if (dao.hasModuleAcomba()) {
            return ACOMBA;
        } else if (dao.hasModuleSage50()) {
            return SAGE50;
        } else if (dao.hasModuleQbo()) {
            return QBO;
        } else {
            return STANDARD;
        }
    }

}
