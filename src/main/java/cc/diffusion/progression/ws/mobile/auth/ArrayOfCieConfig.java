package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of the company configuration values, as the web service exchanges them.
 */
public class ArrayOfCieConfig implements Serializable {
    protected List<CieConfig> cieConfig;

    public ArrayOfCieConfig() {
        super();
    }

    public List<CieConfig> getCieConfig() {
        if (cieConfig == null) {
            cieConfig = new ArrayList<CieConfig>();
        }
        return cieConfig;
    }
}
