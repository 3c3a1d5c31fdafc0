package cc.diffusion.progression.ws.mobile.message;

import java.io.Serializable;

/**
 * Details of a fault answered by the web service.
 */
public class ProgressionWebServiceFault implements Serializable {
    protected FaultType type;

    public FaultType getType() {
        return type;
    }
}
