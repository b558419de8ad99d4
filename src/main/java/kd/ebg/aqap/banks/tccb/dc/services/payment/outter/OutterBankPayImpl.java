/*
 * Builds and reads the bank messages for a single cross-bank transfer. pack turns one PaymentInfo
 * into an XML request with a common header and one RequestRecord. It also stores a generated
 * Sendjnlno on the payment, so OutterBankQueryPayImpl, returned as the default query class, can
 * look the transfer up later. parse reads only the response header: the two accepted codes mark
 * the payment as submitted and anything else as unknown, so this step never records a final
 * outcome. configFactory points the connection at the "pay" URL with an XML content type.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.outter;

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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OutterBankPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request; pack refuses any array longer than this.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OutterBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eTransferOutBank";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OutterBankPayImpl_0", "ebg-aqap-banks-tccb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this implementation never claims a payment through match.
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // Only the first entry is used, so extra payments are refused rather than silently
        // dropped; an empty array would instead fail at the index below.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂不支持批量付款。", "OutterBankPayImpl_1",
                    "ebg-aqap-banks-tccb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];

        // Fresh request number for every call, separate from the Sendjnlno built further down.
        String req_no = Sequence.genSequence();
        String tr_code = "B2eTransferOutBank";
        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");

        LocalDateTime now = LocalDateTime.now();
        // The header timestamp uses a pattern with a literal T, unlike the compact yyyyMMdd used
        // in Sendjnlno.
        String reqTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", reqTime);

        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(RequestRecord, "AcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(RequestRecord, "PayeeAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(RequestRecord, "PayeeAcctName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(RequestRecord, "Amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(RequestRecord, "PayeeBankName", paymentInfo.getIncomeBankName());

        // A missing or empty CNAPS number is still sent, as an empty PayeeBankNo element.
        String incomeCnaps = "";
        if (StringUtils.isNotEmpty(paymentInfo.getIncomeCnaps())) {
            incomeCnaps = paymentInfo.getIncomeCnaps();
        }
        JDomUtils.addChild(RequestRecord, "PayeeBankNo", incomeCnaps);
        JDomUtils.addChild(RequestRecord, "PayeeAddress", paymentInfo.getIncomeBankAddress());


        JDomUtils.addChild(RequestRecord, "Note", paymentInfo.getExplanation());

        // Sendjnlno is the current day as yyyyMMdd, then userID, then the package id; for userID
        // "U1" and package id "P7" it is the eight date digits followed by "U1P7".
        String sendJnlNo = DateTimeUtils.format(new Date(), "yyyyMMdd") + userID + paymentInfo.getPackageId();
        // Saved on the payment before sending, because the query pack reads it back under the same
        // key and throws if it is absent.
        PaymentInfoSysFiled.set(paymentInfo, "Sendjnlno", sendJnlNo);
        JDomUtils.addChild(RequestRecord, "Sendjnlno", sendJnlNo);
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

        // Any header code other than RET2000 or 0000 is recorded as unknown, not failed, so a
        // rejected or unexpected reply never marks the payment as failed here.
        if (!"RET2000".equals(response.getResponseCode()) && !"0000".equals(response.getResponseCode())) {
            // 交易结果未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "OutterBankPayImpl_2",
                            "ebg-aqap-banks-tccb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
        } else {
            // 银行已接收
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已接收", "OutterBankPayImpl_3",
                            "ebg-aqap-banks-tccb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
        }

        // Returns the same PaymentInfo objects, with their state updated in place.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String encoding = TCommon.getEncoding();
        // The same "pay" endpoint is used by the status query.
        factory.setUri(TPacker.getHttpUrl("pay"));
        factory.setHttpHeader("content-type", "text/xml; charset=" +encoding);
    }
}
