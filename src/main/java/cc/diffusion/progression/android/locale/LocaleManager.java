/*
 * Applies the user's chosen UI language to a Context. The language code is stored as a preference
 * through ProgressionDao and defaults to the JVM default locale's language. setLocale reapplies
 * the stored code, setNewLocale saves a new one first, and shouldReload tells whether a context's
 * first locale differs from the stored code. Applying builds a new configuration context, so
 * callers must use the returned Context rather than the one they passed in.
 */
package cc.diffusion.progression.android.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;

import java.util.Locale;

public class LocaleManager {

    public static final String ENGLISH = "en";
    public static final String FRENCH = "fr";

    public static Context setLocale(Context context) {
        return updateResources(context, getLanguagePreference(context));
    }

    public static Context setNewLocale(Context context, String language) {
        saveLanguagePreference(context, language);
        return updateResources(context, language);
    }

    public static boolean shouldReload(Context context) {
        // Example: stored "fr" while the context's resources report "en" gives true.
        return !getLanguagePreference(context).equals(getLocale(context).getLanguage());
    }

    private static String getLanguagePreference(Context context) {
        ProgressionDao dao = ProgressionDao.getInstance(context);
        // Locale.getDefault is overwritten by updateResources, so once any language has been
        // applied this fallback is the last applied language, not the device's.
        String defaultLanguage = Locale.getDefault().getLanguage();
        return dao.getPreference(ProgressionPreference.LANGUAGE, defaultLanguage);
    }

    private static void saveLanguagePreference(Context context, String language) {
        ProgressionDao dao = ProgressionDao.getInstance(context);
        dao.savePreference(ProgressionPreference.LANGUAGE, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the process-wide default, which affects locale-sensitive formatting everywhere
        // in the process and the fallback read by getLanguagePreference.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Copies the current configuration so the passed context's resources are left unchanged;
        // only the returned context uses the new locale.
        Configuration configuration = new Configuration(res.getConfiguration());

        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    public static Locale getLocale(Resources res) {
        // The first entry of the configuration's locale list is the primary locale used for
        // resources.
        return res.getConfiguration().getLocales().get(0);
    }

    public static Locale getLocale(Context context) {
        Resources res = context.getResources();
        return getLocale(res);
    }
}
