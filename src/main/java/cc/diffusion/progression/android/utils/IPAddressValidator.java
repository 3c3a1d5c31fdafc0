package cc.diffusion.progression.android.utils;

import java.util.regex.Pattern;

/**
 * Tells a server given as an IPv4 address, with or without a port ("192.168.0.10",
 * "127.0.0.1:8080"), from a host name.
 */
public final class IPAddressValidator {

    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IP_ADDRESS = Pattern.compile(
            "^" + OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET + "(:\\d{1,5})?$");

    private IPAddressValidator() {
    }

    /**
     * @return false for null
     */
    public static boolean isIPAddress(String server) {
        return server != null && IP_ADDRESS.matcher(server.trim()).matches();
    }
}
