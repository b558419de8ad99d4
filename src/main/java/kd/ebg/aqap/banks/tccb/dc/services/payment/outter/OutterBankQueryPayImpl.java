/*
 * Asks the bank for the status of one cross-bank transfer sent earlier by OutterBankPayImpl. pack
 * needs the Sendjnlno that the pay step stored on the payment and a query date. The date comes
 * from the testServerDate8 bank parameter when it is set, otherwise from the payment's
 * submit-success time, and a missing serial or date aborts with a pay-unknown exception. parse
 * checks the header code first and then maps the single Status field in the body to success, in
 * progress, failure or unknown. The connection settings match the pay step, so both messages go to
 * the same URL.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.outter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OutterBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query; pack refuses more.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eOuterBankStatusQuery";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // An empty array would fail at the index below instead of here.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款状态同步。", "OutterBankQueryPayImpl_0",
                    "ebg-aqap-banks-tccb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];

        // When testServerDate8 holds a value it overrides the submit date, so every query uses
        // that fixed date.
        String queryDate = RequestContextUtils.getBankParameterValue("testServerDate8");
        if (StringUtils.isEmpty(queryDate)) {
            // Without an override the date is taken from when the payment was accepted; a payment
            // with no such time cannot be queried.
            LocalDateTime sst = paymentInfo.getSubmitSuccessTime();

            if(sst == null)
                throw EBExceiptionUtil.payUnknownException("QueryDate is empty.");
            // Formatted as yyyyMMdd, the same compact form used in the date part of Sendjnlno.
            queryDate = sst.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }

        // Written by OutterBankPayImpl.pack; a payment without it throws a pay-unknown exception
        // before any request is built.
        String sendJnlNo = PaymentInfoSysFiled.get(paymentInfo, "Sendjnlno");
        if(sendJnlNo == null || sendJnlNo.isEmpty()){
            throw EBExceiptionUtil.payUnknownException("Sendjnlno is empty.");
        }

        String req_no = Sequence.genSequence();
        String tr_code = "B2eOuterBankStatusQuery";
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");

        LocalDateTime now = LocalDateTime.now();
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);

        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        // The request body carries only the serial and the date; no account or amount is sent.
        JDomUtils.addChild(RequestRecord, "Sendjnlno", sendJnlNo);
        JDomUtils.addChild(RequestRecord, "QueryDate", queryDate);

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);
        return xmlMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        String encoding = RequestContextUtils.getCharset();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element transaction = JDomUtils.string2Root(responseStr, encoding);

        Element RespondHeader = transaction.getChild("RespondHeader");
        BankResponse response = TCommon.parseBankResponse(RespondHeader);

        // Header codes are checked exactly as in the pay response, and only RET2000 or 0000 lead
        // on to reading the body.
        if (!"RET2000".equals(response.getResponseCode()) && !"0000".equals(response.getResponseCode())) {
            // 交易结果未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "OutterBankQueryPayImpl_1",
                            "ebg-aqap-banks-tccb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
        } else {
            Element RespondBody = transaction.getChild("RespondBody");
            Element RespondRecord = RespondBody.getChild("RespondRecord");

            // Trimmed so surrounding whitespace cannot stop a match; a missing Status gives null,
            // which ends in the unknown branch.
            String TrsStatus = RespondRecord.getChildTextTrim("Status");
            // The status letter is stored as the code, and this small fragment wrapping it is
            // stored as the bank message; for status b the message is "<Status>b</Status>".
            String returnMsg = "<Status>" + TrsStatus + "</Status>";
            if ("a".equals(TrsStatus)) {
                // a:成功 b/c:处理中 d:失败
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "OutterBankQueryPayImpl_2",
                                "ebg-aqap-banks-tccb-dc", new Object[0]),
                        TrsStatus,
                        returnMsg);
            } else if ("b".equals(TrsStatus) || "c".equals(TrsStatus)) {
                // b and c both mean the bank is still working on the transfer, so the payment is
                // left in the submitted state.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "OutterBankQueryPayImpl_3",
                                "ebg-aqap-banks-tccb-dc", new Object[0]),
                        TrsStatus,
                        returnMsg);
            } else if("d".equals(TrsStatus)){
                // Only d counts as a definite failure; any other letter or a missing one falls
                // into the unknown branch below.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "OutterBankQueryPayImpl_4",
                                "ebg-aqap-banks-tccb-dc", new Object[0]),
                        TrsStatus,
                        returnMsg);
            }else{
                // 交易结果未知
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "OutterBankQueryPayImpl_1",
                                "ebg-aqap-banks-tccb-dc", new Object[0]),
                        TrsStatus,
                        returnMsg);
            }
        }

        // Returns the same PaymentInfo objects, now carrying the state set above.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
		String encoding =  TCommon.getEncoding();
        // Same "pay" endpoint and XML content type as OutterBankPayImpl, with the charset taken
        // from TCommon.getEncoding.
        factory.setUri(TPacker.getHttpUrl("pay"));
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
