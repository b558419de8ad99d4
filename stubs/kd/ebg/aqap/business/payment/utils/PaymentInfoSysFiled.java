/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.ebg.aqap.business.payment.utils;

import kd.ebg.aqap.common.model.PaymentInfo;

/** The system fields a bank plug-in keeps on a payment between its pay and query steps. */
public class PaymentInfoSysFiled {

    public static String get(PaymentInfo paymentInfo, String key) {
        return paymentInfo.getSysFields().get(key);
    }

    public static void set(PaymentInfo paymentInfo, String key, String value) {
        paymentInfo.getSysFields().put(key, value);
    }
}
