package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;

/**
 * Value of one company configuration key. Two configs are equal when their names are.
 */
public class CieConfig implements Serializable {
    protected String name;
    protected String value;
    protected CieConfigKey cieConfigKey;

    public CieConfig() {
        super();
    }

    public CieConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CieConfigKey getCieConfigKey() {
        return cieConfigKey;
    }

    public void setCieConfigKey(CieConfigKey cieConfigKey) {
        this.cieConfigKey = cieConfigKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CieConfig)) {
            return false;
        }
        String otherName = ((CieConfig) obj).getName();
        return name == null ? otherName == null : name.equals(otherName);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
