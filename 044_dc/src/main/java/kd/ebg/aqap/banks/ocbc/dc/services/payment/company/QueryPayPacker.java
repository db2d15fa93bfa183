/*
 * Builds the status query for one earlier payment and returns it with the message head added. The
 * query nests the payment's bank detail sequence id as ReqParam/SSJH/DYSJ/JYXH, the same id
 * PayPacker used to create its request.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayPacker {
    /**
     * Only one payment can be queried at a time. An empty array fails when element 0 is read.
     */
    public static String packQueryPay(PaymentInfo[] paymentInfos) throws EBServiceException {
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("动帐交易查证[srv008_transactionVerify]不支持批量查询。",
                    "QueryPayPacker_0", "ebg-aqap-banks-ocbc-dc"));
        }
        //main body
        Element root = OCBC_DC_Packer.createRoot();
        Element opReq = root.getChild("opReq");
        Element ReqParam = opReq.getChild("ReqParam");
        JDomUtils.addChild(ReqParam, "CZBS", "1");
        Element SSJH = JDomUtils.addChild(ReqParam, "SSJH");
        Element DYSJ = JDomUtils.addChild(SSJH, "DYSJ");
        JDomUtils.addChild(DYSJ, "JYXH", paymentInfos[0].getBankDetailSeqId());
        String charset = RequestContextUtils.getCharset();
        String body = JDomUtils.root2String(root, charset);
        //head + body
        return OCBC_DC_Packer.createMessageWithHead(body);
    }


}
