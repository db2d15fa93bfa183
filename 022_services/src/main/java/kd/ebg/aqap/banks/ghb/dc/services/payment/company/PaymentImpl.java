/*
 * Sends one company transfer, within the bank or to another bank, under trans code ZTSA63P01. pack
 * starts from the GHB_DC_Packer header and adds the business fields as its siblings directly under
 * ROOT. parse reads RETCODE and RETMSG through GHB_DC_Parser and sets only SUBMITED or UNKNOWN.
 * SUCCESS or FAIL is left to QueryPayImpl, which finds the transfer by the same detail serial
 * number.
 */
package kd.ebg.aqap.banks.ghb.dc.services.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Packer;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单位单笔转账（行内、跨行），以明细流水号作报文流水号，状态由 QueryPayImpl 查询
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack reads only element 0, so each request carries exactly one transfer.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // SEQNO must stay the detail serial number, because QueryPayImpl sends that value as
        // ORIGSEQNO to find this transfer.
        Element root = GHB_DC_Packer.createHead(paymentInfo.getBankDetailSeqId(), getBizCode());
        JDomUtils.addChild(root, "PAYACCTNO", paymentInfo.getAccNo());
        JDomUtils.addChild(root, "PAYACCTNAME", paymentInfo.getAccName());
        JDomUtils.addChild(root, "RCVACCTNO", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(root, "RCVACCTNAME", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(root, "RCVBANKNO", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(root, "RCVBANKNAME", paymentInfo.getIncomeBankName());
        // Booleans become digits, e.g. a same-bank payment gives SAMEBANKFLAG 1 and a cross-bank
        // one 0; URGENTFLAG follows the same rule.
        JDomUtils.addChild(root, "SAMEBANKFLAG", paymentInfo.is2SameBank() ? "1" : "0");
        JDomUtils.addChild(root, "URGENTFLAG", paymentInfo.is2Urgent() ? "1" : "0");
        JDomUtils.addChild(root, "CCY", paymentInfo.getCurrency());
        JDomUtils.addChild(root, "TRNAMT", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(root, "MEMO", paymentInfo.getExplanation());
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = GHB_DC_Parser.parseString2Root(rspStr);
        BankResponse response = GHB_DC_Parser.parseResponse(root);
        // 受理成功仍以查询结果为准；其他返回不能确定是否入账，置为未知
        if ("000000".equals(response.getResponseCode())) {
            // Sets every payment in the list, with RETCODE as the bank status and RETMSG as the
            // bank message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理", "PaymentImpl_0", "ebg-aqap-banks-ghb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            // Any other code, including a missing one, since "000000".equals(null) is false, gives
            // UNKNOWN. E.g. E20001 with RETMSG "balance too low" keeps that text as the bank
            // message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentImpl_1", "ebg-aqap-banks-ghb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same endpoint and XML content type as QueryPayImpl; the parent's configFactory runs
        // after these two settings.
        factory.setUri("/ghbankgayway4ent/rest/gayway");
        factory.setHttpHeader("content-type", "application/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "ZTSA63P01";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单位单笔转账", "PaymentImpl_2", "ebg-aqap-banks-ghb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only pay matches, ignoring case, the same test PretreatmentImpl applies before routing
        // payments here.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
