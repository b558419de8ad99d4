/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.ebg.egf.common.exception;

public class EBExceiptionUtil {

    /** The plug-in refuses the request; nothing was sent to the bank. */
    public static class EBServiceException extends RuntimeException {
        public EBServiceException(String message) {
            super(message);
        }
    }

    /** The payment's outcome cannot be learned now; the host keeps it as it stands. */
    public static class EBPayUnknownException extends RuntimeException {
        public EBPayUnknownException(String message) {
            super(message);
        }
    }

    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    public static EBPayUnknownException payUnknownException(String message) {
        return new EBPayUnknownException(message);
    }
}
