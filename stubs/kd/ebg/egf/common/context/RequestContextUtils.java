/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

/** The request context of the bank plug-in, filled by the host before it calls the plug-in. */
public class RequestContextUtils {

    private static Map<String, String> bankParameters = new HashMap<>();

    private static String charset;

    public static void setBankParameters(Map<String, String> parameters) {
        bankParameters = new HashMap<>(parameters);
    }

    public static void setCharset(String requestCharset) {
        charset = requestCharset;
    }

    public static String getBankParameterValue(String name) {
        return bankParameters.get(name);
    }

    public static String getCharset() {
        return charset;
    }
}
