/*
 * Stand-in for the payment platform that loads this plug-in (not the platform itself): only the
 * members the plug-in and the example host call.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IQueryPay {

    int getBatchSize();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();

    String pack(BankPayRequest bankPayRequest);

    EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankReturnMsg);

    void configFactory(ConnectionFactory factory);
}
