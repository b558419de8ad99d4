/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /** Gives the text as written; the platform would look it up by key for the user's language. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
