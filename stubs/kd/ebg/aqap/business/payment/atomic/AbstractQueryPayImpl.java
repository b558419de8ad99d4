/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.ebg.aqap.business.payment.atomic;

public abstract class AbstractQueryPayImpl implements IQueryPay {
}
