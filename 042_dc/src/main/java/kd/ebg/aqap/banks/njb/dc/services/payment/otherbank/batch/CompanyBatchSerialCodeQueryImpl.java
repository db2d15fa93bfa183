/*
 * Builds and parses the bank query with transaction code "200112", which looks up the platform
 * serial code of a batch payment. pack wraps a head and a date-range body into the common message
 * format. parse unwraps the reply and reads the records either inline or, when the head's
 * file_flag is "1", through a FileProxy download. It splits the records with GLBParser.parseMFS
 * and returns the serial code whose batch field equals the request's bank batch sequence id.
 * getSerialCode runs the whole doBiz round trip and hands back that code, which travels in the
 * response's ext data.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.batch;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.services.proxy.FileProxy;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 查询平台流水号。
 */
public class CompanyBatchSerialCodeQueryImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // One payment per request, which matches pack reading only paymentInfo[0].
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询平台流水号。", "CompanyBatchSerialCodeQueryImpl_2", "ebg-aqap-banks-njb-dc", new Object[0]);
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * 根据报文格式要求，构造查询请求流水号的请求报文。
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {

        Element ebank_root = new Element("ap");
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData("200112", "0"));

        Element body = new Element("body");
        PaymentInfo[] paymentInfo = bankPayRequest.getPaymentInfoAsArray();
        // Both dates come from the first payment's request time, formatted as yyyyMMdd.
        JDomUtils.addChild(body, "start_date", paymentInfo[0].getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The 80 seconds only matter near midnight: a request time of 23:59:30 gives an end_date
        // on the following day, while any earlier time gives the same date as start_date.
        JDomUtils.addChild(body, "end_date", paymentInfo[0].getRequestTime().plusSeconds(80L).format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        JDomUtils.addChild(ebank_root, body);

        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());
        // The XML is built without a declaration and then wrapped by TCommon.createCommonMsg;
        // parse undoes this with TCommon.parseRecvMsg.
        return TCommon.createCommonMsg(xmlStr);
    }

    /**
     * 服务器应答报文，解析流水号
     * 此处对查询结果，只返回一个结果，暂不考虑多个。
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respStr) {
        // Stays empty when no record matches the batch id, and the empty value is then returned as
        // the ext data.
        String serialCode = "";

        String rslt = TCommon.parseRecvMsg(respStr);
        Element root = JDomUtils.string2Root(rslt, RequestContextUtils.getCharset());

        Element head = root.getChild("head");

        BankResponse bankResponse = GLBParser.parseHeader(head);
        String responseCode = bankResponse.getResponseCode();
        if ("0000".equals(responseCode)) {
            Element body = root.getChild("body");

            // Integer.parseInt throws if either count is absent or not numeric, so a malformed
            // success reply fails here rather than at the zero check.
            int record_num = Integer.parseInt(body.getChildTextTrim("record_num"));
            int field_num = Integer.parseInt(body.getChildTextTrim("field_num"));
            if (record_num == 0 || field_num == 0) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询平台流水号出错,银行未返回流水号记录", "CompanyBatchSerialCodeQueryImpl_0", "ebg-aqap-banks-njb-dc", new Object[0]));
            }

            // 拿到返回内容
            String serial_record = "";
            // file_flag is read from the head, not the body. When it is neither "0" nor "1",
            // serial_record stays empty and is still passed to parseMFS.
            if ("0".equals(head.getChildTextTrim("file_flag"))) {
                serial_record = body.getChildTextTrim("serial_record");
            } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
                String file_name = body.getChildTextTrim("file_name");
                FileProxy proxy = new FileProxy();
                serial_record = proxy.download(file_name);
            }
            // The records become a grid of record_num rows by field_num columns. Column 0 is taken
            // as the serial code and column 1 as the batch id.
            String[][] serialArray = GLBParser.parseMFS(serial_record, record_num, field_num);

            // 按银行批次号匹配，取第一条对应的流水号
            String bankBatchSeqID = bankPayRequest.getBankBatchSeqID();
            for (String[] item : serialArray) {
                // This needs at least two fields per record. Only the first row whose batch id
                // matches is used, so later duplicates are ignored.
                if (item[1].equals(bankBatchSeqID)) {
                    serialCode = item[0];
                    break;
                }
            }

            EBBankPayResponse ebBankPayResponse = new EBBankPayResponse();
            ebBankPayResponse.setExtData(serialCode);
            return ebBankPayResponse;
        } else {
            // Any head response code other than "0000" ends the query with a service exception.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询平台流水号出错。", "CompanyBatchSerialCodeQueryImpl_1", "ebg-aqap-banks-njb-dc", new Object[0]));
        }
    }

    /**
     * Runs doBiz on a new instance instead of on this one, then returns only the ext data, which
     * holds the serial code set in parse.
     */
    public String getSerialCode(BankPayRequest bankPayRequest) {
        CompanyBatchSerialCodeQueryImpl companyBatchSerialCodeQuery = new CompanyBatchSerialCodeQueryImpl();
        EBBankPayResponse payResponse = companyBatchSerialCodeQuery.doBiz(bankPayRequest);
        return payResponse.getExtData();
    }

    /**
     * 本类不参与支付的流程，不匹配任何付款。
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The answer is false for every payment.
        return false;
    }
}
