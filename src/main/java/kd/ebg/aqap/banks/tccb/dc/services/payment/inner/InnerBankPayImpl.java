/*
 * Builds and reads the bank's XML messages for a single same-bank transfer. pack takes the one
 * payment in the request and puts its payer account, payee account, amount and note under a common
 * header from TPacker. It also stores a generated sender journal number on the payment before the
 * message is serialised. parse reads only the response header and marks the payment SUBMITED or
 * UNKNOWN, never a final state. InnerBankQueryPayImpl, the default query class, later settles the
 * outcome using the stored journal number, and configFactory points the connection at the "pay"
 * URL with an XML content type.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.inner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 行内转账
 */
public class InnerBankPayImpl extends AbstractPayImpl implements IPay {

    /**
     * One payment per request, matching the length check in pack.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * Later status checks for payments sent here go through InnerBankQueryPayImpl, which cannot
     * run without the Sendjnlno field that pack stores.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InnerBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eTransferInBank";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InnerBankPayImpl_0", "ebg-aqap-banks-tccb-dc", new Object[0]);
    }

    /**
     * Answers false for every payment, whatever its fields.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Batches are rejected outright; an empty array is not checked, so paymentInfos[0] would
        // throw ArrayIndexOutOfBoundsException.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂不支持批量付款。", "InnerBankPayImpl_1", "ebg-aqap-banks-tccb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];

        String req_no = Sequence.genSequence();
        String tr_code = "B2eTransferInBank";
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");
        LocalDateTime now = LocalDateTime.now();
        // The header timestamp is local time to the second, in the form yyyy-MM-ddTHH:mm:ss with
        // no zone offset.
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);
        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(RequestRecord, "AcctNo", paymentInfo.getAccNo());

        JDomUtils.addChild(RequestRecord, "PayeeAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(RequestRecord, "Amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(RequestRecord, "Note", paymentInfo.getExplanation());
        // sender journal number, kept on the payment so the status query can refer to it
        String sendJnlNo = DateTimeUtils.format(new Date(),"yyyyMMdd") + userID + paymentInfo.getPackageId();
        // The value is today's date as yyyyMMdd, then userID, then the package id; for example
        // userID U01 and package P9 give the eight date digits followed by U01P9.
        PaymentInfoSysFiled.set(paymentInfo, "Sendjnlno", sendJnlNo);
        JDomUtils.addChild(RequestRecord, "Sendjnlno", sendJnlNo);
        String encoding = RequestContextUtils.getCharset();
        // Serialised with the request-context charset, while configFactory declares
        // TCommon.getEncoding() in the content-type header.
        String xmlMsg = JDomUtils.root2String(transaction, encoding);

        return xmlMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankReturnMsg) {
        String encoding = RequestContextUtils.getCharset();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element transaction = JDomUtils.string2Root(bankReturnMsg, encoding);

        Element RespondHeader = transaction.getChild("RespondHeader");
        BankResponse response = TCommon.parseBankResponse(RespondHeader);
        // Either RET2000 or 0000 counts as accepted; any other code, including a null one, leaves
        // the payment UNKNOWN rather than FAIL, so only the status query settles it as SUCCESS or
        // FAIL.
        if (!"RET2000".equals(response.getResponseCode()) && !"0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "InnerBankPayImpl_2", "ebg-aqap-banks-tccb-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else {
            // SUBMITED only records that the bank took the message, with the header code and
            // message kept on the payment.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行已接收", "InnerBankPayImpl_3", "ebg-aqap-banks-tccb-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding =  TCommon.getEncoding();
        // Uses the same "pay" endpoint as the status query; the tr_code inside the XML is what
        // differs between the two messages.
        factory.setUri(TPacker.getHttpUrl("pay"));
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
