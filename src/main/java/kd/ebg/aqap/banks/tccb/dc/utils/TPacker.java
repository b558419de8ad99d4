/*
 * Builds what every message to the bank shares: the Transaction root with its RequestHeader, to
 * which the callers add their RequestBody, and the URL of the bank's front-end service, taken from
 * the ip and port bank parameters.
 */
package kd.ebg.aqap.banks.tccb.dc.utils;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TPacker {

    public static Element createCommonHead(String trCode, String userID, String userPassword, String operatorID,
            String reqNo, String recordNum, String reqTime) {
        Element transaction = new Element("Transaction");
        Element RequestHeader = JDomUtils.addChild(transaction, "RequestHeader");
        JDomUtils.addChild(RequestHeader, "TrCode", trCode);
        JDomUtils.addChild(RequestHeader, "UserID", userID);
        JDomUtils.addChild(RequestHeader, "UserPassword", userPassword);
        JDomUtils.addChild(RequestHeader, "OperatorID", operatorID);
        JDomUtils.addChild(RequestHeader, "ReqNo", reqNo);
        JDomUtils.addChild(RequestHeader, "RecordNum", recordNum);
        JDomUtils.addChild(RequestHeader, "ReqTime", reqTime);
        return transaction;
    }

    public static String getHttpUrl(String name) {
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("port");
        return "http://" + ip + ":" + port + "/" + name;
    }
}
