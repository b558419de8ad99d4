/*
 * Does the host's part for one payment, and no more: it fills the request context and the payment
 * from its input (a properties file, then key=value arguments that override it), picks the pay
 * class by the payment's kind (inner or outer), runs pack, configFactory, the send and parse, and
 * then runs the class that defaultQueryClass() names the same way, again while the payment stays
 * SUBMITED, a few times at most. It prints each message sent, each reply and the state after each step.
 */
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil.EBPayUnknownException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class PayExample {

    /**
     * Caps the status queries: the do-while runs once, then repeats only while the payment stays
     * SUBMITED and the pre-incremented count is below this. With 3, the counts 1 and 2 pass and 3
     * stops, so there are at most three queries.
     */
    private static final int MAX_QUERIES = 3;

    /**
     * Only these input keys go into the context's bank parameters, and a key missing from the
     * input is left out of the map rather than put as null. ip and port make the URL, and a
     * non-empty testServerDate8 replaces the submit date as the query's QueryDate.
     */
    private static final String[] BANK_PARAMETERS = {"userID", "userPassword", "operatorID", "ip", "port", "testServerDate8"};

    public static void main(String[] args) throws Exception {
        Properties input = new Properties();
        // args[0] must name a properties file; it is read as UTF-8 through a Reader, so non-ASCII
        // values such as a payee name are kept as written.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            input.load(reader);
        }
        // Each later argument overrides the file's value for its key; the split limit of 2 keeps
        // any further '=' in the value, so explanation=a=b sets explanation to a=b.
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            input.setProperty(pair[0], pair[1]);
        }
        Map<String, String> bankParameters = new HashMap<>();
        for (String name : BANK_PARAMETERS) {
            if (input.getProperty(name) != null) {
                bankParameters.put(name, input.getProperty(name));
            }
        }
        RequestContextUtils.setBankParameters(bankParameters);
        RequestContextUtils.setCharset(input.getProperty("charset"));

        PaymentInfo payment = new PaymentInfo();
        payment.setAccNo(input.getProperty("accNo"));
        payment.setIncomeAccNo(input.getProperty("incomeAccNo"));
        payment.setIncomeAccName(input.getProperty("incomeAccName"));
        payment.setIncomeBankName(input.getProperty("incomeBankName"));
        payment.setIncomeCnaps(input.getProperty("incomeCnaps"));
        payment.setIncomeBankAddress(input.getProperty("incomeBankAddress"));
        // The amount is required: a missing or non-numeric value makes the BigDecimal constructor
        // throw, which ends main here.
        payment.setAmount(new BigDecimal(input.getProperty("amount")));
        payment.setExplanation(input.getProperty("explanation"));
        payment.setPackageId(input.getProperty("packageId"));
        // One payment per request, since the plug-in's packs refuse more than one. The query
        // reuses this request object, so the Sendjnlno that the pay pack stores on the payment
        // reaches the query pack.
        BankPayRequest request = new BankPayRequest(List.of(payment));

        // Any kind other than outer, a missing one included, picks the inner-bank class.
        IPay pay = "outer".equals(input.getProperty("kind")) ? new OutterBankPayImpl() : new InnerBankPayImpl();
        // The pay step runs outside the try below, so its exceptions, EBPayUnknownException
        // included, end main.
        run(pay.getBizCode(), pay::pack, pay::configFactory, pay::parse, request);
        // The query pack takes its QueryDate from this time. Without it, and with no
        // testServerDate8, the query pack throws EBPayUnknownException "QueryDate is empty.",
        // which the catch below prints.
        if (payment.getPaymentState() == PaymentState.SUBMITED) {
            payment.setSubmitSuccessTime(LocalDateTime.now());
        }
        // Made by reflection, so the query class needs a no-argument constructor.
        IQueryPay query = pay.defaultQueryClass().getDeclaredConstructor().newInstance();
        try {
            int queries = 0;
            do {
                // parse updates the payment held in the shared request, and that is the state the
                // loop condition reads.
                run(query.getBizCode(), query::pack, query::configFactory, query::parse, request);
            } while (payment.getPaymentState() == PaymentState.SUBMITED && ++queries < MAX_QUERIES);
        } catch (EBPayUnknownException e) {
            System.out.println("pay-unknown exception: " + e.getMessage());
        }
    }

    /**
     * Runs one exchange in order: pack the request, let the plug-in set the URI and headers on a
     * fresh ConnectionFactory, send, then parse the reply. Parsing sets state, code and message on
     * the request's payments, and each payment in the response is printed.
     */
    private static void run(String bizCode, Function<BankPayRequest, String> pack, Consumer<ConnectionFactory> configFactory,
            BiFunction<BankPayRequest, String, EBBankPayResponse> parse, BankPayRequest request) throws Exception {
        String message = pack.apply(request);
        ConnectionFactory factory = new ConnectionFactory();
        configFactory.accept(factory);
        System.out.println("== " + bizCode + " sent:\n" + message);
        String reply = factory.send(message);
        System.out.println("== reply:\n" + reply);
        for (PaymentInfo payment : parse.apply(request, reply).getPaymentInfos()) {
            System.out.println("== state " + payment.getPaymentState() + " (" + payment.getStateMsg() + "), code "
                    + payment.getBankCode() + ", message " + payment.getBankMsg() + "\n");
        }
    }
}
