/*
 * Turns a raw bank reply into a JDOM document by dropping its first 12 characters, trimming the
 * rest and parsing it with the request's charset.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services;

import kd.ebg.aqap.banks.bjrcb.cmp.utils.MessageUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;

import org.jdom2.Document;

public class Parser {
    public static Document parseReceiveMsg2Doc(String receiveMsg) throws EBServiceException{
        // A reply shorter than 12 characters makes substring throw an exception.
        String dataMsg = receiveMsg.substring(12,receiveMsg.length()).trim();
        Document doc = MessageUtil.string2Doc(dataMsg, RequestContextUtils.getCharset());
        return doc;
    }
}
