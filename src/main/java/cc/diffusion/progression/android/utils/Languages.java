package cc.diffusion.progression.android.utils;

import android.content.Context;

import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.android.locale.LocaleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * The languages a client can be served in (the app's own languages), labelled in the language the
 * app is shown in.
 */
public class Languages {

    private static final String[] CODES = {LocaleManager.FRENCH, LocaleManager.ENGLISH};

    private final List<SpinnerSimpleItem> list = new ArrayList<>();

    private Languages(Context context) {
        Locale displayLocale = LocaleManager.getLocale(context);
        for (String code : CODES) {
            list.add(new SpinnerSimpleItem(code, StringUtils.capitalize(new Locale(code).getDisplayLanguage(displayLocale))));
        }
    }

    public static Languages getInstance(Context context) {
        return new Languages(context);
    }

    public List<SpinnerSimpleItem> getList() {
        return list;
    }

    /**
     * @return the label of the language code, or the code itself when it is not one of the list
     */
    public String getLabel(String code) {
        for (SpinnerSimpleItem item : list) {
            if (item.getValue().equalsIgnoreCase(code)) {
                return item.getLabel();
            }
        }
        return code;
    }
}
