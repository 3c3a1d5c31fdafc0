package cc.diffusion.progression.ws.mobile.message;

public class EchoResponse {
    protected String outputString;

    public String getOutputString() {
        return outputString;
    }
}
