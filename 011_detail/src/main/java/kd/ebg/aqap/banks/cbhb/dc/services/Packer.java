package kd.ebg.aqap.banks.cbhb.dc.services;

import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The head every request to the bank carries: the transaction code, the request's sequence number
 * and, for paged queries, the record offset the page starts at.
 */
public class Packer
{

    /**
     * Children go in the order TransCode, SeqNo, BeginNum. BeginNum counts the records already
     * read: 0 for the first page, 2 after a page of 2.
     */
    public static Element ccreateCommonHead(String transCode, String seqNo, String beginNum)
    {
        Element head = new Element("head");
        JDomUtils.addChild(head, "TransCode", transCode);
        JDomUtils.addChild(head, "SeqNo", seqNo);
        JDomUtils.addChild(head, "BeginNum", beginNum);
        return head;
    }
}
