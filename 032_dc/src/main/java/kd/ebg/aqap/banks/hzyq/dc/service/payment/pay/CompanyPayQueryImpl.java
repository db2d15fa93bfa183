/*
 * Looks up the outcome of a payment sent by CompanyPayImpl, using trade code BY0003. pack sends
 * the payment's bank detail sequence id as erpReqNo, an empty billCode and the batch sequence id,
 * then frames the XML the same way the submit does. parse reads the loopData rows, finds the
 * payment for each row's erpReqNo, and maps the row's payState to a PaymentState. The head's
 * retCode and retMsg are read but never decide the result. configFactory reads the uri bank
 * parameter just as the submit class does.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.pay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 杭州银企直连，非工资发放单笔直接付款交易查询
 *
 */
public class CompanyPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyPayQueryImpl.class);
    private static final String tradeName = "BY0003";

    @Override
    public int getBatchSize() {
        // One payment per query, matching the single-payment submit.
        return 1;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "";
    }

    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo info) {
        // Picks only payments whose implClassName is exactly CompanyPayImpl's fully qualified
        // name.
        return info.getImplClassName().equals(CompanyPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        final PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());

        Element root = new Element("body");
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);

        Element map = new Element("map");
        //业务参考号
        JDomUtils.addChild(map, "erpReqNo", paymentInfos[0].getBankDetailSeqId());
        //业务券号
        JDomUtils.addChild(map, "billCode", "");
        //批次号
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBatchSeqId());

        JDomUtils.addChild(root, map);
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        String  rspmsg=HZYQ_Packer.headnumber(tradeName)+RspMsg;
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        final PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        Element head = JDomUtils.getChildElement(root, "head");
        JDomUtils.getChildText(head, "erpSysCode");
        JDomUtils.getChildText(head, "custNo");
        JDomUtils.getChildText(head, "tradeName");
        // Read and discarded: a failing head does not change any state unless loopData is also
        // absent.
        JDomUtils.getChildText(head, "retCode");
        JDomUtils.getChildText(head, "retMsg");

        Element loopData = JDomUtils.getChildElement(root, "loopData");
        // A reply without loopData is treated as a parse error and no state is set.
        if (loopData == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误，loopData节点不存在。", "CompanyPayQueryImpl_0", "ebg-aqap-banks-hzyq-dc", new Object[0]));
        }
        // JDOM returns an empty list when there are no row children, so the loop is skipped and
        // every payment keeps its earlier state.
        List<Element> list = loopData.getChildren("row");
        if (list == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误，row节点不存在。", "CompanyPayQueryImpl_1", "ebg-aqap-banks-hzyq-dc", new Object[0]));
        }
        for (int i = 0; i < list.size(); i++) {
            Element row = list.get(i);
            String erpReqNo = row.getChildTextTrim("erpReqNo");
            row.getChildTextTrim("erpBatchNo");
            row.getChildTextTrim("billCode");
            row.getChildTextTrim("payeeAccNo");
            row.getChildTextTrim("payMoney");
            String payState = row.getChildTextTrim("payState");
            String payMsg = row.getChildTextTrim("payMsg");

            // Rows are matched by erpReqNo; a row naming a reference not in this request aborts
            // parsing with the unexpected number in the message.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, erpReqNo);
            if (null == paymentInfo) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了意外的付款顺序号:erpReqNo=%s", "CompanyPayQueryImpl_13", "ebg-aqap-banks-hzyq-dc", new Object[0]), erpReqNo));
            }
            log.info("###本次付款结果查询查询返回状态" + payState);
            // The state is set on the whole array rather than on the matched item; with a batch
            // size of one both refer to the same payment.
            if ("00".equals(payState)) {
                // Only "00" yields SUCCESS, with fixed local texts instead of the bank's payMsg.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("付款成功", "CompanyPayQueryImpl_3", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, ResManager.loadKDString("处理成功", "CompanyPayQueryImpl_4", "ebg-aqap-banks-hzyq-dc", new Object[0]));
            } else if ("01".equals(payState)) {
                // The pending codes 01 to 03 stay UNKNOWN, so a later query can still resolve
                // them.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("付款待提交", "CompanyPayQueryImpl_5", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("02".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("付款流程中", "CompanyPayQueryImpl_6", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("03".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("等待银行结果", "CompanyPayQueryImpl_7", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("95".equals(payState)) {
                // Codes 95, 96, 97 and 99 also map to UNKNOWN, each with its own description and
                // the bank's payMsg, so none of them ends the payment.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("付款已删除", "CompanyPayQueryImpl_8", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("96".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("付款已打回", "CompanyPayQueryImpl_9", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("97".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("付款不存在", "CompanyPayQueryImpl_10", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("98".equals(payState)) {
                // Only "98" yields FAIL; for example a row with payState "98" marks the payment
                // failed and keeps the bank's payMsg as its message.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("付款失败", "CompanyPayQueryImpl_11", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else if ("99".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("其他状态", "CompanyPayQueryImpl_12", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
            } else {
                // Any unlisted code, including a missing payState (null), gets the same UNKNOWN
                // state and text as "99".
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("其他状态", "CompanyPayQueryImpl_12", "ebg-aqap-banks-hzyq-dc", new Object[0]), payState, payMsg);
			}
        }

        // The response wraps the original list, whose items were changed in place above.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    //从银行参数中读取请求地址
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String uri = "";
        try {
            // If reading the parameter throws, the error is logged and an empty uri is still
            // passed to the factory.
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);

    }

}
