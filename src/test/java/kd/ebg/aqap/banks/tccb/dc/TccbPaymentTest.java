/*
 * Tests the inner and outer pay and status-query classes by packing messages and reading the XML
 * back, and by parsing replies built by hand, so no message is sent. Before each test,
 * fillRequestContext puts user, password, operator, ip and port into the request context. The
 * query tests need a payment that first went through a pay pack, because that pack stores the
 * Sendjnlno on the payment, and a submit time or testServerDate8, from which the QueryDate comes.
 * Parse results are read from the payment itself: state, bank code and bank message.
 */
package kd.ebg.aqap.banks.tccb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankQueryPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankQueryPayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil.EBPayUnknownException;
import kd.ebg.egf.common.exception.EBExceiptionUtil.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

class TccbPaymentTest {

    private final InnerBankPayImpl innerPay = new InnerBankPayImpl();
    private final InnerBankQueryPayImpl innerQuery = new InnerBankQueryPayImpl();
    private final OutterBankPayImpl outerPay = new OutterBankPayImpl();
    private final OutterBankQueryPayImpl outerQuery = new OutterBankQueryPayImpl();

    /**
     * A modifiable copy of an immutable Map.of, so single tests can add testServerDate8, which is
     * absent by default, and hand the map to the context again.
     */
    private final Map<String, String> bankParameters = new HashMap<>(Map.of(
            "userID", "U01", "userPassword", "pw", "operatorID", "OP1", "ip", "localhost", "port", "8090"));

    @BeforeEach
    void fillRequestContext() {
        RequestContextUtils.setBankParameters(bankParameters);
        RequestContextUtils.setCharset("UTF-8");
    }

    /**
     * A fixed payment whose values the pack tests read back; userID U01 and packageId P9 make up
     * the Sendjnlno as today's yyyyMMdd followed by U01P9.
     */
    private static PaymentInfo payment() {
        PaymentInfo payment = new PaymentInfo();
        payment.setAccNo("6230001");
        payment.setIncomeAccNo("6230002");
        payment.setIncomeAccName("张三");
        payment.setIncomeBankName("Other Bank");
        payment.setIncomeCnaps("102100099996");
        payment.setIncomeBankAddress("Beijing");
        payment.setAmount(new BigDecimal("100.00"));
        payment.setExplanation("rent");
        payment.setPackageId("P9");
        return payment;
    }

    /**
     * The payments are copied into an ArrayList, so the request holds a modifiable list rather
     * than the immutable one List.of gives.
     */
    private static BankPayRequest request(PaymentInfo... payments) {
        return new BankPayRequest(new ArrayList<>(List.of(payments)));
    }

    /**
     * Walks Transaction, then RequestBody, then RequestRecord in a packed message; a message
     * without these elements fails here with a NullPointerException.
     */
    private static Element record(String xml) {
        return JDomUtils.string2Root(xml, "UTF-8").getChild("RequestBody").getChild("RequestRecord");
    }

    /**
     * A null code leaves ReturnCode out, so parsers can be tested on a header without one;
     * ReturnMsg is always "msg " plus the code, such as "msg E1001", which lets tests check that
     * the header message reached the payment.
     */
    private static String reply(String code, String record) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Transaction><RespondHeader>"
                + (code == null ? "" : "<ReturnCode>" + code + "</ReturnCode>") + "<ReturnMsg>msg " + code + "</ReturnMsg>"
                + "</RespondHeader><RespondBody><RespondRecord>" + record + "</RespondRecord></RespondBody></Transaction>";
    }

    /**
     * Parses the reply against a fresh single-payment request and returns that payment, which
     * parse has updated.
     */
    private static PaymentInfo parsed(BiFunction<BankPayRequest, String, EBBankPayResponse> parse, String reply) {
        return parse.apply(request(payment()), reply).getPaymentInfos().get(0);
    }

    /** A payment that went through the pay step, as the host hands it to the status query. */
    private static PaymentInfo submitted(Function<BankPayRequest, String> payPack) {
        // The pay pack stores the Sendjnlno on the payment; the fixed submit time set next is
        // where the query tests' expected QueryDate 20260304 comes from.
        PaymentInfo payment = payment();
        payPack.apply(request(payment));
        payment.setSubmitSuccessTime(LocalDateTime.of(2026, 3, 4, 10, 0));
        return payment;
    }

    @Test
    void innerTransferIsPackedAndSubmitted() {
        PaymentInfo payment = payment();
        Element record = record(innerPay.pack(request(payment)));
        assertEquals("6230001", record.getChildText("AcctNo"));
        assertEquals("6230002", record.getChildText("PayeeAcctNo"));
        assertEquals("100.00", record.getChildText("Amount"));
        assertEquals("rent", record.getChildText("Note"));

        // A 0000 header leaves an inner transfer SUBMITED rather than SUCCESS; the bank message
        // comes from ReturnMsg.
        innerPay.parse(request(payment), reply("0000", ""));
        assertEquals(PaymentState.SUBMITED, payment.getPaymentState());
        assertEquals("msg 0000", payment.getBankMsg());
    }

    @Test
    void innerStatusQuerySettlesTransfer() {
        PaymentInfo payment = submitted(innerPay::pack);
        Element record = record(innerQuery.pack(request(payment)));
        // The query sends the Sendjnlno that the pay pack left on the payment, not a new one.
        assertEquals(PaymentInfoSysFiled.get(payment, "Sendjnlno"), record.getChildText("Sendjnlno"));
        assertEquals("20260304", record.getChildText("QueryDate"));

        // TrsStatus 0 settles the transfer, and the bank code becomes the TrsStatus value, not the
        // header's ReturnCode.
        innerQuery.parse(request(payment), reply("0000", "<TrsStatus>0</TrsStatus>"));
        assertEquals(PaymentState.SUCCESS, payment.getPaymentState());
        assertEquals("0", payment.getBankCode());
    }

    @Test
    void outerTransferIsPackedAndSubmitted() {
        PaymentInfo payment = payment();
        Element record = record(outerPay.pack(request(payment)));
        assertEquals("6230001", record.getChildText("AcctNo"));
        assertEquals("6230002", record.getChildText("PayeeAcctNo"));
        assertEquals("张三", record.getChildText("PayeeAcctName"));
        assertEquals("100.00", record.getChildText("Amount"));
        assertEquals("Other Bank", record.getChildText("PayeeBankName"));
        assertEquals("102100099996", record.getChildText("PayeeBankNo"));
        assertEquals("Beijing", record.getChildText("PayeeAddress"));
        assertEquals("rent", record.getChildText("Note"));

        // The outer pay accepts RET2000 as well as 0000 and leaves the transfer SUBMITED.
        outerPay.parse(request(payment), reply("RET2000", ""));
        assertEquals(PaymentState.SUBMITED, payment.getPaymentState());
        assertEquals("msg RET2000", payment.getBankMsg());
    }

    @Test
    void outerStatusQuerySettlesTransfer() {
        PaymentInfo payment = submitted(outerPay::pack);
        Element record = record(outerQuery.pack(request(payment)));
        assertEquals(PaymentInfoSysFiled.get(payment, "Sendjnlno"), record.getChildText("Sendjnlno"));
        assertEquals("20260304", record.getChildText("QueryDate"));

        // Status a settles an outer transfer, and the status letter becomes the bank code.
        outerQuery.parse(request(payment), reply("0000", "<Status>a</Status>"));
        assertEquals(PaymentState.SUCCESS, payment.getPaymentState());
        assertEquals("a", payment.getBankCode());
    }

    @Test
    void moreThanOnePaymentIsRefused() {
        // Each of the four packs throws EBServiceException for a request of two payments.
        List<Function<BankPayRequest, String>> packs = List.of(innerPay::pack, innerQuery::pack, outerPay::pack, outerQuery::pack);
        for (Function<BankPayRequest, String> pack : packs) {
            assertThrows(EBServiceException.class, () -> pack.apply(request(payment(), payment())));
        }
    }

    @Test
    void sendjnlnoIsDateUserAndPackageStoredOnPaymentAndSent() {
        // Depends on the clock: it is built from today's date, so the test holds only if the pack
        // runs on the same day.
        String expected = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "U01P9";
        // Only the pay packs make a Sendjnlno; the query packs read it back from the payment.
        for (Function<BankPayRequest, String> pack : List.<Function<BankPayRequest, String>>of(innerPay::pack, outerPay::pack)) {
            PaymentInfo payment = payment();
            assertEquals(expected, record(pack.apply(request(payment))).getChildText("Sendjnlno"));
            assertEquals(expected, PaymentInfoSysFiled.get(payment, "Sendjnlno"));
        }
    }

    @Test
    void queryDateIsTestServerDate8BeforeSubmitSuccessTime() {
        for (Function<BankPayRequest, String> query : List.<Function<BankPayRequest, String>>of(innerQuery::pack, outerQuery::pack)) {
            // A non-empty testServerDate8 replaces the submit date as QueryDate, whichever pay
            // pack made the payment.
            bankParameters.put("testServerDate8", "20200101");
            RequestContextUtils.setBankParameters(bankParameters);
            assertEquals("20200101", record(query.apply(request(submitted(outerPay::pack)))).getChildText("QueryDate"));

            // An empty testServerDate8 counts as absent, so QueryDate falls back to the submit
            // day, 20260304.
            bankParameters.put("testServerDate8", "");
            RequestContextUtils.setBankParameters(bankParameters);
            assertEquals("20260304", record(query.apply(request(submitted(innerPay::pack)))).getChildText("QueryDate"));
        }
    }

    @Test
    void missingSendjnlnoOrQueryDateIsPayUnknown() {
        for (Function<BankPayRequest, String> query : List.<Function<BankPayRequest, String>>of(innerQuery::pack, outerQuery::pack)) {
            PaymentInfo neverSubmitted = payment();
            // Packed, so the payment has a Sendjnlno, but it has no submit time, and no
            // testServerDate8 is set in this test, so the query finds no QueryDate.
            innerPay.pack(request(neverSubmitted));
            assertEquals("QueryDate is empty.",
                    assertThrows(EBPayUnknownException.class, () -> query.apply(request(neverSubmitted))).getMessage());

            PaymentInfo neverPacked = payment();
            // A submit time but no pack leaves no Sendjnlno; an empty Sendjnlno is refused the
            // same way.
            neverPacked.setSubmitSuccessTime(LocalDateTime.now());
            assertEquals("Sendjnlno is empty.",
                    assertThrows(EBPayUnknownException.class, () -> query.apply(request(neverPacked))).getMessage());
            PaymentInfoSysFiled.set(neverPacked, "Sendjnlno", "");
            assertThrows(EBPayUnknownException.class, () -> query.apply(request(neverPacked)));
        }
    }

    @Test
    void onlyHeaderCodesRet2000And0000AreAccepted() {
        // The body holds both status elements, so one reply serves all four parsers; each reads
        // only its own element.
        String body = "<TrsStatus>0</TrsStatus><Status>a</Status>";
        Map<BiFunction<BankPayRequest, String, EBBankPayResponse>, PaymentState> accepted = Map.of(
                innerPay::parse, PaymentState.SUBMITED, outerPay::parse, PaymentState.SUBMITED,
                innerQuery::parse, PaymentState.SUCCESS, outerQuery::parse, PaymentState.SUCCESS);
        accepted.forEach((parse, state) -> {
            assertEquals(state, parsed(parse, reply("RET2000", body)).getPaymentState());
            assertEquals(state, parsed(parse, reply("0000", body)).getPaymentState());

            // Any other header code, or none, gives UNKNOWN even with a body that would succeed,
            // and the header's code and message are put on the payment.
            PaymentInfo refused = parsed(parse, reply("E1001", body));
            assertEquals(PaymentState.UNKNOWN, refused.getPaymentState());
            assertEquals("E1001", refused.getBankCode());
            assertEquals("msg E1001", refused.getBankMsg());
            assertEquals(PaymentState.UNKNOWN, parsed(parse, reply(null, body)).getPaymentState());
        });
    }

    @Test
    void trsStatusZeroIsSuccessOneFailAnyOtherUnknown() {
        // Only TrsStatus 1 fails; 2, like a missing element, gives UNKNOWN.
        assertEquals(PaymentState.FAIL, parsed(innerQuery::parse, reply("0000", "<TrsStatus>1</TrsStatus>")).getPaymentState());
        assertEquals(PaymentState.UNKNOWN, parsed(innerQuery::parse, reply("0000", "<TrsStatus>2</TrsStatus>")).getPaymentState());
        PaymentInfo missing = parsed(innerQuery::parse, reply("0000", ""));
        assertEquals(PaymentState.UNKNOWN, missing.getPaymentState());
        // The bank message is the status element written out with its text, so a missing TrsStatus
        // shows as the literal text null.
        assertEquals("<TrsStatus>null</TrsStatus>", missing.getBankMsg());
    }

    @Test
    void statusAIsSuccessBOrCSubmitedDFailAnyOtherUnknown() {
        PaymentInfo processing = parsed(outerQuery::parse, reply("0000", "<Status>b</Status>"));
        assertEquals(PaymentState.SUBMITED, processing.getPaymentState());
        assertEquals("<Status>b</Status>", processing.getBankMsg());
        // The status is trimmed, so " c " counts as c and leaves the transfer SUBMITED.
        assertEquals(PaymentState.SUBMITED, parsed(outerQuery::parse, reply("0000", "<Status> c </Status>")).getPaymentState());
        assertEquals(PaymentState.FAIL, parsed(outerQuery::parse, reply("0000", "<Status>d</Status>")).getPaymentState());
        assertEquals(PaymentState.UNKNOWN, parsed(outerQuery::parse, reply("0000", "<Status>e</Status>")).getPaymentState());
        // An e, or no Status element at all, gives UNKNOWN, not FAIL.
        assertEquals(PaymentState.UNKNOWN, parsed(outerQuery::parse, reply("0000", "")).getPaymentState());
    }

    @Test
    void missingCnapsIsSentAsEmptyPayeeBankNo() {
        // A null and an empty CNAPS both produce a PayeeBankNo element with empty text;
        // getChildText would give null if the element were left out.
        for (String cnaps : new String[] {null, ""}) {
            PaymentInfo payment = payment();
            payment.setIncomeCnaps(cnaps);
            assertEquals("", record(outerPay.pack(request(payment))).getChildText("PayeeBankNo"));
        }
    }

    @Test
    void requestHeaderCarriesCodeUserAndTimeAndGoesToPayServiceOfBankParameters() {
        Element header = JDomUtils.string2Root(outerQuery.pack(request(submitted(outerPay::pack))), "UTF-8").getChild("RequestHeader");
        assertEquals("B2eOuterBankStatusQuery", header.getChildText("TrCode"));
        assertEquals("U01", header.getChildText("UserID"));
        assertEquals("pw", header.getChildText("UserPassword"));
        assertEquals("OP1", header.getChildText("OperatorID"));
        // Only checked as present and non-empty; a missing ReqNo fails here with a
        // NullPointerException.
        assertFalse(header.getChildText("ReqNo").isEmpty());
        assertEquals("1", header.getChildText("RecordNum"));
        // Fails the test unless ReqTime is an ISO local date-time, the only format
        // LocalDateTime.parse accepts without a formatter.
        LocalDateTime.parse(header.getChildText("ReqTime"));

        List<Consumer<ConnectionFactory>> configs = List.of(innerPay::configFactory, innerQuery::configFactory,
                outerPay::configFactory, outerQuery::configFactory);
        for (Consumer<ConnectionFactory> config : configs) {
            Map<String, String> settings = new HashMap<>();
            // Records what each configFactory sets instead of opening a connection.
            config.accept(new ConnectionFactory() {
                @Override
                public void setUri(String uri) {
                    settings.put("uri", uri);
                }

                @Override
                public void setHttpHeader(String name, String value) {
                    settings.put(name, value);
                }
            });
            // An exact map comparison, so each class must set only this URI, built from the ip and
            // port parameters plus pay, and only this one header.
            assertEquals(Map.of("uri", "http://localhost:8090/pay", "content-type", "text/xml; charset=UTF-8"), settings);
        }
    }
}
