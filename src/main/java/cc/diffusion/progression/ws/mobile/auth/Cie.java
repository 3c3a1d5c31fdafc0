/*
 * A record of kind CIE that holds a company's profile: logo, descriptive text, domain, push URL,
 * enabled module names, configuration entries, billing address, default language and a
 * specific-field flag. It has no logic beyond getters and setters, and getRecordType lets code
 * that handles generic Records identify it.
 */
package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Cie extends Record {
    /**
     * Stored and returned as the same array reference, so changes a caller makes to the bytes show
     * through this object.
     */
    protected byte[] logo;
    protected String logoFilename;
    protected String name;
    protected String description;
    protected String domain;
    protected String pushUrl;
    /**
     * Wrapper around a list of strings rather than a plain collection.
     */
    protected ArrayOfString modules;
    protected ArrayOfCieConfig config;
    protected String billingAddress;
    protected boolean useSpecificField;
    protected String defaultLang;

    /**
     * Always CIE, whatever the field values.
     */
    @Override
    public RecordType getRecordType() {
        return RecordType.CIE;
    }

    public ArrayOfString getModules() {
        return modules;
    }

    public void setModules(ArrayOfString modules) {
        this.modules = modules;
    }

    public ArrayOfCieConfig getConfig() {
        return config;
    }

    public void setConfig(ArrayOfCieConfig config) {
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    /**
     * Returns the same field as isUseSpecificField, so both getter naming styles read it.
     */
    public boolean getUseSpecificField() {
        return useSpecificField;
    }

    public boolean isUseSpecificField() {
        return useSpecificField;
    }

    public void setUseSpecificField(boolean useSpecificField) {
        this.useSpecificField = useSpecificField;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public String getLogoFilename() {
        return logoFilename;
    }

    public void setLogoFilename(String logoFilename) {
        this.logoFilename = logoFilename;
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(String defaultLang) {
        this.defaultLang = defaultLang;
    }
}
