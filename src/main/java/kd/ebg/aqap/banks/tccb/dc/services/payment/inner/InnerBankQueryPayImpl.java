/*
 * Builds and reads the status query that settles a same-bank transfer left SUBMITED or UNKNOWN by
 * InnerBankPayImpl. pack needs the one payment's Sendjnlno, stored by the transfer's pack, and a
 * query date, taken from the testServerDate8 parameter or else from the payment's submit-success
 * time. If either is missing it raises a pay-unknown exception before any XML is built. parse
 * checks the response header first and, only when that header reports success, maps the record's
 * TrsStatus to SUCCESS, FAIL or UNKNOWN. Requests go to the same "pay" URL as the transfer itself.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.inner;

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

/**
 * 行内转账查询
 */
public class InnerBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * One payment per request, matching the single-payment check in pack.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eInnerBankStatusQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账查询", "InnerBankQueryPayImpl_0", "ebg-aqap-banks-tccb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Batches are refused; an empty request would fail on paymentInfos[0] with
        // ArrayIndexOutOfBoundsException.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款状态同步。", "InnerBankQueryPayImpl_1", "ebg-aqap-banks-tccb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        // a configured test server date takes precedence over the submit date
        String queryDate = RequestContextUtils.getBankParameterValue("testServerDate8");
        // StringUtils.isEmpty treats a missing parameter and an empty one alike, so either falls
        // back to the submit time.
        if (StringUtils.isEmpty(queryDate)) {
            LocalDateTime sst = paymentInfo.getSubmitSuccessTime();
            // A payment with no submit-success time has no date to query by, so the state is
            // reported as unknown instead of sending a request.
            if (sst == null)
                throw EBExceiptionUtil.payUnknownException("QueryDate is empty.");
            // Eight digits in yyyyMMdd, the same layout as the date prefix of Sendjnlno.
            queryDate = sst.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }

        String sendJnlNo = PaymentInfoSysFiled.get(paymentInfo, "Sendjnlno");
        // Both null and empty values stop here; apart from the date, the journal number is the
        // only key the query record carries.
        if(sendJnlNo == null || sendJnlNo.isEmpty()){
            throw EBExceiptionUtil.payUnknownException("Sendjnlno is empty.");
        }

        String req_no = Sequence.genSequence();
        String tr_code = "B2eInnerBankStatusQuery";
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");
        LocalDateTime now = LocalDateTime.now();
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        // Same header layout as the transfer, but with a fresh req_no and the current time, so the
        // query's request number is unrelated to the transfer's.
        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);
        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(RequestRecord, "Sendjnlno", sendJnlNo);
        JDomUtils.addChild(RequestRecord, "QueryDate", queryDate);
        String encoding = RequestContextUtils.getCharset();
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
        // A header code other than RET2000 or 0000 means the query itself was not answered
        // normally, which says nothing about the transfer, so the payment becomes UNKNOWN with the
        // header code and message recorded.
        if (!"RET2000".equals(response.getResponseCode()) && !"0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "InnerBankQueryPayImpl_2", "ebg-aqap-banks-tccb-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else {
            Element RespondBody = transaction.getChild("RespondBody");
            Element RespondRecord = RespondBody.getChild("RespondRecord");
            // TrsStatus: 0 = success, 1 = failure, anything else = unknown
            String TrsStatus = RespondRecord.getChildTextTrim("TrsStatus");
            // If the TrsStatus element is absent, getChildTextTrim returns null, this string
            // becomes <TrsStatus>null</TrsStatus> and the final branch marks the payment UNKNOWN.
            String returnMsg = "<TrsStatus>" + TrsStatus + "</TrsStatus>";
            // Here the status value itself, not the header code, is passed as the response code,
            // so SUCCESS and FAIL records show 0 or 1.
            if ("0".equals(TrsStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "InnerBankQueryPayImpl_3", "ebg-aqap-banks-tccb-dc", new Object[0]), TrsStatus, returnMsg);
            } else if("1".equals(TrsStatus)){
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "InnerBankQueryPayImpl_4", "ebg-aqap-banks-tccb-dc", new Object[0]), TrsStatus, returnMsg);
            }
            else {
                // Reuses the InnerBankQueryPayImpl_2 text from the header branch; a TrsStatus of
                // 2, for example, lands here.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "InnerBankQueryPayImpl_2", "ebg-aqap-banks-tccb-dc", new Object[0]), TrsStatus, returnMsg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding =  TCommon.getEncoding();
        // Same endpoint and content type as the transfer; the two messages differ only by tr_code
        // B2eInnerBankStatusQuery and their record fields.
        factory.setUri(TPacker.getHttpUrl("pay"));
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);
    }
}
