/*
 * What every reply from the bank shares: the RespondHeader's return code and message, and the
 * encoding the bank's messages are declared in.
 */
package kd.ebg.aqap.banks.tccb.dc.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

public class TCommon {

    public static BankResponse parseBankResponse(Element respondHeader) {
        return new BankResponse(respondHeader.getChildTextTrim("ReturnCode"), respondHeader.getChildTextTrim("ReturnMsg"));
    }

    public static String getEncoding() {
        return "UTF-8";
    }
}
