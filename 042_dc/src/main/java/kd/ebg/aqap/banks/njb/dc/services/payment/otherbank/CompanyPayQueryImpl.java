/*
 * Asks the bank for the outcome of a payment sent by CompanyPayImpl and turns the reply into a
 * final payment state. queryPay hands the request to the inherited doBiz. pack builds an "ap"
 * request whose body identifies the transaction by the cms_corp_no bank parameter, the payment's
 * bank batch sequence ID and its request day. parse first checks the head code, then maps the
 * body's stat value onto the payment state. With a batch size of 1, only the first payment in a
 * request shapes the query.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyPayQueryImpl.class);

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "800051";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询企业交易流水", "CompanyPayQueryImpl_0", "ebg-aqap-banks-njb-dc");
    }

    /**
     * 是否匹配
     */
    @Override
    public boolean match(PaymentInfo info) {
        // Only payments routed to CompanyPayImpl are queried here. A null implementation class
        // name throws NullPointerException.
        return info.getImplClassName().equals(CompanyPayImpl.class.getName());
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * 企业交易流水查询请求数据报文拼装
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        //把list数据转换为数组
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);
        //报文请求根节点
        Element ebank_root = new Element("ap");
        //报文头
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData("800051", "0"));
        //报文体
        Element body = new Element("body");

        // Read from the bank parameters of the current request context, not from the payment.
        String cms_corp_no = RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
        //企业流水号
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        //交易日期
        ZoneId zoneId = ZoneId.systemDefault();
        //指定zoneId
        ZonedDateTime zdt = paymentInfos[0].getRequestTime().atZone(zoneId);
        //获取Date类型
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // tr_acdt is the request time's calendar day in the JVM default zone, written as yyyyMMdd.
        // A new SimpleDateFormat per call means no instance of that non-thread-safe class is
        // shared.
        String time = df.format(Date.from(zdt.toInstant()));
        JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);
        // serial_no is sent empty; the transaction is identified by req_no and tr_acdt.
        JDomUtils.addChild(body, "serial_no", "");
        JDomUtils.addChild(body, "req_no", bankBatchSeqId);
        JDomUtils.addChild(body, "tr_acdt", time);
        //将请求报文体添加到根节点
        JDomUtils.addChild(ebank_root, body);
        String encoding = RequestContextUtils.getCharset();

        String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);

        // Wrapped with TCommon.createCommonMsg, as CompanyPayImpl does for the payment request.
        return TCommon.createCommonMsg(requestMessage);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String recvMsg) {

        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        //把list数据转换为数组
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(recvMsg), encoding);
        Element head = bank_root.getChild("head");
        // The body is fetched up front but read only when the head code is "0000". A missing body
        // would then throw NullPointerException.
        Element body = bank_root.getChild("body");
        BankResponse headRsp = GLBParser.parseHeader(head);
        //响应码0000表示查询成功
        String bankStatus = headRsp.getResponseCode();
        // A head code other than "0000" means the query itself did not succeed, so the payments
        // are set to UNKNOWN rather than failed.
        if (!"0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "CompanyPayQueryImpl_1", "ebg-aqap-banks-njb-dc"),
                    bankStatus, headRsp.getResponseMessage());
            log.info("交易未确认");
        } else {
            // stat decides the final state: "9" gives SUCCESS, "6" and "7" give FAIL with
            // different messages, and "8" gives UNKNOWN. Any other value, including a missing stat
            // element (null text), matches no branch and leaves the payments' state unchanged.
            String TransStatus = body.getChildTextTrim("stat");
            if ("9".equals(TransStatus)) {
                //交易成功
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "CompanyPayQueryImpl_2", "ebg-aqap-banks-njb-dc"),
                        bankStatus, ResManager.loadKDString("交易成功", "CompanyPayQueryImpl_2", "ebg-aqap-banks-njb-dc"));
                log.info("交易成功");
            } else if ("6".equals(TransStatus)) {
                //交易失败
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "CompanyPayQueryImpl_3", "ebg-aqap-banks-njb-dc"),
                        bankStatus, ResManager.loadKDString("交易失败", "CompanyPayQueryImpl_3", "ebg-aqap-banks-njb-dc"));
                log.info("交易失败");
            } else if ("7".equals(TransStatus)) {
                //交易被拒绝
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易被拒绝", "CompanyPayQueryImpl_4", "ebg-aqap-banks-njb-dc"),
                        bankStatus, ResManager.loadKDString("交易被拒绝", "CompanyPayQueryImpl_4", "ebg-aqap-banks-njb-dc"));
                log.info("交易被拒绝");
            } else if ("8".equals(TransStatus)) {
                //交易结果未知
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "CompanyPayQueryImpl_5", "ebg-aqap-banks-njb-dc"),
                        bankStatus, ResManager.loadKDString("交易结果未知", "CompanyPayQueryImpl_5", "ebg-aqap-banks-njb-dc"));
                log.info("交易结果未知");
            }

        }
        // Returns the same list, whose entries were updated in place through the array.
        return new EBBankPayResponse(paymentInfolist);
    }

}
