package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;

/**
 * Definition of a company configuration key: its default value and the widget that edits it.
 */
public class CieConfigKey implements Serializable {
    protected String key;
    protected String defaultValue;
    protected String widget;

    public void setKey(String key) {
        this.key = key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    /**
     * Keys the application reads; toString() gives the key name.
     */
    public enum _KEY {
        address,
        allow_proximity_search,
        tx_duration,
        tx_mobile_print_offline,
        tx_mobile_template_offline,
        tx_mobile_template_offline_css,
        tx_mobile_template_offline_preprocessor
    }
}
