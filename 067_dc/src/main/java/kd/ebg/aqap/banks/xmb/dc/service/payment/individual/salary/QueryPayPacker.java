/*
 * Builds the CBE014 salary query message for one page. The request carries a fresh sequence number
 * as serial, the current time, the first payment's package id as order flow number, the page start
 * as QSBS and a fixed page size of 15 as CXBS. The XML is formatted as GBK and wrapped with the
 * login session id, with no signing step.
 */
package kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary;

import java.util.Date;

import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayPacker
{
    public String packQueryPay(PaymentInfo[] paymentInfos) throws EBServiceException
    {
        return "";
    }

    public String packQueryPay(PaymentInfo[] paymentInfos, QueryPayPage pageQuery) throws EBServiceException
    {
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData,"opReq");
        JDomUtils.addChild(opReq,"serialNo", Sequence.genSequence());
        JDomUtils.addChild(opReq,"reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq,"ReqParam");
        JDomUtils.addChild(ReqParam,"batchNo", "");
        JDomUtils.addChild(ReqParam,"orderFlowNo",paymentInfos[0].getPackageId());
        // QSBS is read from pageQuery at call time, so QueryPayImpl advances the start before
        // packing the next page; the CXBS of 15 must equal the step and threshold that
        // QueryPayImpl uses.
        JDomUtils.addChild(ReqParam,"QSBS",String.valueOf(pageQuery.getStartPage()));
        JDomUtils.addChild(ReqParam,"CXBS",String.valueOf(15));

        String xmlMessage= Packer.packFormatXmlMsg(XCCBEBankData,"GBK");
        String userID=LoginAndOut.getLoginAndOut().getLoginSessionId();

        return Packer.packAll(userID,"CBE014",xmlMessage);
    }

}
