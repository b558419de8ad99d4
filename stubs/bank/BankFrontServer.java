/*
 * Stand-in for the bank's front-end server (not the bank): a plain HTTP server on the port given
 * at its start that answers POST /pay for this plug-in's four messages. Each answer is computed
 * from the message and from the transfers this server has taken since it started.
 */
package bank;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class BankFrontServer {

    /** A transfer taken, under its Sendjnlno. */
    private static class Transfer {
        final String trCode;
        final boolean hasPayeeBankNo;
        int queries;

        Transfer(String trCode, boolean hasPayeeBankNo) {
            this.trCode = trCode;
            this.hasPayeeBankNo = hasPayeeBankNo;
        }
    }

    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        BankFrontServer bank = new BankFrontServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pay", bank::handle);
        server.start();
        System.out.println("Bank front-end stand-in listening on 127.0.0.1:" + port + "/pay");
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Element reply;
        try (InputStream body = exchange.getRequestBody()) {
            reply = answer(new SAXBuilder().build(body).getRootElement());
        } catch (JDOMException e) {
            reply = reply("E9999", "Not a well-formed message: " + e.getMessage(), null, null);
        }
        byte[] bytes = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"))
                .outputString(new Document(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Element answer(Element transaction) {
        String trCode = transaction.getChild("RequestHeader").getChildTextTrim("TrCode");
        Element record = transaction.getChild("RequestBody").getChild("RequestRecord");
        String sendJnlNo = record.getChildTextTrim("Sendjnlno");
        Transfer transfer = transfers.get(sendJnlNo);
        switch (trCode) {
            case "B2eTransferInBank":
            case "B2eTransferOutBank":
                String refusal = refusal(record);
                if (refusal != null) {
                    return reply("E1001", refusal, null, null);
                }
                transfers.put(sendJnlNo, new Transfer(trCode, !isEmpty(record.getChildTextTrim("PayeeBankNo"))));
                return reply("0000", "Accepted " + sendJnlNo, null, null);
            case "B2eInnerBankStatusQuery":
                boolean taken = transfer != null && "B2eTransferInBank".equals(transfer.trCode);
                return reply("0000", "OK", "TrsStatus", taken ? "0" : "1");
            case "B2eOuterBankStatusQuery":
                String status = "d";
                if (transfer != null && "B2eTransferOutBank".equals(transfer.trCode)) {
                    status = transfer.queries++ == 0 ? "b" : transfer.hasPayeeBankNo ? "a" : "d";
                }
                return reply("0000", "OK", "Status", status);
            default:
                return reply("E1002", "Unknown TrCode " + trCode, null, null);
        }
    }

    /** Why a transfer is refused, or null when it is taken. */
    private static String refusal(Element record) {
        if (isEmpty(record.getChildTextTrim("AcctNo"))) {
            return "Payer account is empty";
        }
        if (isEmpty(record.getChildTextTrim("PayeeAcctNo"))) {
            return "Payee account is empty";
        }
        try {
            if (new BigDecimal(record.getChildTextTrim("Amount")).signum() > 0) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        return "Amount is not a positive number";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Element reply(String returnCode, String returnMsg, String statusName, String status) {
        Element transaction = new Element("Transaction");
        Element header = new Element("RespondHeader");
        header.addContent(new Element("ReturnCode").setText(returnCode));
        header.addContent(new Element("ReturnMsg").setText(returnMsg));
        Element record = new Element("RespondRecord");
        if (statusName != null) {
            record.addContent(new Element(statusName).setText(status));
        }
        return transaction.addContent(header).addContent(new Element("RespondBody").addContent(record));
    }
}
