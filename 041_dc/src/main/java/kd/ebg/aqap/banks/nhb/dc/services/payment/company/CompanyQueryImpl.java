/*
 * Asks the bank for the outcome of one earlier transfer. pack names that transfer by
 * HistoryERPJnlNo, the ERPJnlNo it was sent under, and parse sets the payment's state from the
 * reply. A failed head or an empty result leaves the payment unknown. Otherwise each Map entry is
 * matched to a payment through select and marked success or failure by its own ReturnCode.
 * historyJnlNo and select are the two hooks a subclass can change to query another kind of
 * payment.
 */
package kd.ebg.aqap.banks.nhb.dc.services.payment.company;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.utils.Packer;
import kd.ebg.aqap.banks.nhb.dc.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 转账结果查询（B2ETrsResQry），以转账时的 ERPJnlNo 为 HistoryERPJnlNo 查询一笔行内或跨行转账。
 */
public class CompanyQueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, which is why pack and select take the list's first element.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        Element root = JDomUtils.createRoot("Message");
        JDomUtils.addChild(root, Packer.createHead(getBizCode()));
        Element body = JDomUtils.addChild(root, "Body");
        // Must equal the ERPJnlNo the transfer put in its head; InnerBankPaymentImpl uses the
        // detail sequence ID for both.
        JDomUtils.addChild(body, "HistoryERPJnlNo", historyJnlNo(request.getPaymentInfos().get(0)));
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    /** 被查交易提交时的 ERPJnlNo：转账为付款明细流水号。 */
    protected String historyJnlNo(PaymentInfo paymentInfo) {
        return paymentInfo.getBankDetailSeqId();
    }

    /** 银行返回的一条结果所属的付款：一次只查一笔转账，即该笔。 */
    protected PaymentInfo select(List<PaymentInfo> paymentInfos, Element map) {
        return paymentInfos.get(0);
    }

    /**
     * 查询失败或无结果记为未知；每条结果 ReturnCode 为 000000 即成功，其余为失败。
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        BankResponse response = Parser.parseHead(root);
        // A head code other than 000000 means the query itself did not succeed, which says nothing
        // about the transfer, so its state stays unknown rather than failed.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "CompanyQueryImpl_0", "ebg-aqap-banks-nhb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("Body");
        Element list = body == null ? null : body.getChild("List");
        // A missing Body or List is treated like a List with no Map entries.
        List<Element> maps = list == null ? Collections.emptyList() : list.getChildren("Map");
        if (maps.isEmpty()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知，银行返回的<Map>节点为空。", "CompanyQueryImpl_1", "ebg-aqap-banks-nhb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        for (Element map : maps) {
            PaymentInfo paymentInfo = select(paymentInfos, map);
            // A null from select lets a subclass skip results that belong to no payment.
            if (paymentInfo == null) {
                continue;
            }
            String returnCode = map.getChildTextTrim("ReturnCode");
            String returnMsg = map.getChildTextTrim("ReturnMsg");
            // Each entry is judged alone: ReturnCode 000000 means success and any other code means
            // failure. For example, a Map with ReturnCode 000000 and ReturnMsg ok marks its
            // payment successful with that code and message.
            if ("000000".equals(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "CompanyQueryImpl_2", "ebg-aqap-banks-nhb-dc"), returnCode, returnMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "CompanyQueryImpl_3", "ebg-aqap-banks-nhb-dc"), returnCode, returnMsg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The endpoint is derived from the business code, which is B2ETrsResQry here.
        factory.setUri(Packer.getUrl(getBizCode()));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2ETrsResQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账结果查询", "CompanyQueryImpl_4", "ebg-aqap-banks-nhb-dc");
    }
}
