/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.ebg.egf.common.utils;

import java.util.UUID;

public class Sequence {

    /** A new unique request number on every call. */
    public static String genSequence() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
