/*
 * Submits one non-salary payment to the bank with trade code BY0001 and records whether the bank
 * accepted it. pack builds a body element holding a head from HZYQ_Packer.createHZYQRoot and a map
 * of payer, payee, amount and control fields, all taken from the first PaymentInfo. It serialises
 * the body, prefixes the trade's header number and wraps the result with TCommon. parse reads
 * retCode from the response head and updates that same PaymentInfo in place. The final outcome is
 * left to CompanyPayQueryImpl, whose match accepts payments stamped with this class's name.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.pay;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 杭州银企直连，非工资发放单笔直接付款
 *
 */
public class CompanyPayImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyPayImpl.class);
    /**
     * Trade code used both in the head element and in the header-number prefix; the matching query
     * uses BY0003.
     */
    private static final String tradeName = "BY0001";

    @Override
    public int getBatchSize() {
        // A batch size of one is why pack and parse read only index 0 of the payment array.
        return 1;
    }

    /**
     * 指定查询的实现类
     * @return IQueryPay
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyPayQueryImpl.class;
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
    public boolean match(PaymentInfo paymentInfo) {
        // All three conditions must hold: sub-business type "pay", not a salary payment by
        // HZYQ_Packer.isSalary, and a total count of exactly one, so a two-item batch is rejected.
        return "pay".equals(paymentInfo.getSubBizType()) && !HZYQ_Packer.isSalary(paymentInfo) && paymentInfo.getTotalCount() == 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        // Only element 0 is packed; an empty array makes paymentInfos[0] throw
        // ArrayIndexOutOfBoundsException.
        final PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());

        Element root = new Element("body");
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);

        Element map = new Element("map");
        //付款方信息
        JDomUtils.addChild(map, "payerAccNo", paymentInfos[0].getAccNo());
        JDomUtils.addChild(map, "payerCorpCode", paymentInfos[0].getAccDept()); //必须是账号归属机构
        JDomUtils.addChild(map, "payerCorpName", paymentInfos[0].getAccName());
        // Taken from the bank parameters, not from the payment.
        JDomUtils.addChild(map, "erpPayerCorpCode", RequestContextUtils.getBankParameterValue("erpPayerCorpCode")); //平台系统机构代码

        //收款方信息
        JDomUtils.addChild(map, "payeeAccNo", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(map, "payeeAccName", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(map, "payeeBankName", paymentInfos[0].getIncomeBankName());
        JDomUtils.addChild(map, "payeeBankCode", paymentInfos[0].getIncomeCnaps());
        JDomUtils.addChild(map, "payMoney", paymentInfos[0].getAmount().toString());

        // 1 when the payee is an individual, otherwise 0.
        JDomUtils.addChild(map, "isForindividual", paymentInfos[0].is2Individual() ? "1" : "0");

        JDomUtils.addChild(map, "difSign", paymentInfos[0].is2SameBank() ? "0" : "1"); //同行跨行标志 0:同行 1:跨行
        JDomUtils.addChild(map, "quick", "0");//是否使用快速通道 0:不使用 1:使用

        JDomUtils.addChild(map, "payPurpose", paymentInfos[0].getUseCn());
        JDomUtils.addChild(map, "rmk", paymentInfos[0].getExplanation());

        // The payFlow value comes from BankBusinessConfig.isNeedCheck, so it is set by
        // configuration rather than per payment.
        JDomUtils.addChild(map, "payFlow", BankBusinessConfig.isNeedCheck());

        JDomUtils.addChild(map, "payType", "34");
        //34:单笔普通付款
        ZoneId zoneId = ZoneId.systemDefault();
        // The request time is read in the server's default zone and converted to a Date before
        // HZYQ_Packer formats it.
        ZonedDateTime zdt = paymentInfos[0].getRequestTime().atZone(zoneId);
        JDomUtils.addChild(map, "wishPayDate", HZYQ_Packer.formateY2SDate(Date.from(zdt.toInstant())));
        JDomUtils.addChild(map, "isErpCode", "0");
        // The bank detail sequence id is the reference that CompanyPayQueryImpl sends back and
        // uses to match result rows.
        JDomUtils.addChild(map, "erpReqNo", paymentInfos[0].getBankDetailSeqId());

        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // Only when the flag is on does the postscript join the sequence id with the
            // explanation, and the payment gets its KD flag id from the same sequence id.
            JDomUtils.addChild(map, "postscript", BizNoUtil.cont(paymentInfos[0].getBankDetailSeqId(), paymentInfos[0].getExplanation()));
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos[0]);
        }

        JDomUtils.addChild(root, map);

        String encoding = RequestContextUtils.getCharset();
        // Serialised in the request charset; parse reads the reply with the same charset.
        String RspMsg = JDomUtils.root2String(root, encoding);
        String  rspmsg=HZYQ_Packer.headnumber(tradeName)+RspMsg;
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        final PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        Element head = JDomUtils.getChildElement(root, "head");
        // These head values are read but discarded.
        JDomUtils.getChildText(head, "erpSysCode");
        JDomUtils.getChildText(head, "custNo");
        JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");

        Element map = JDomUtils.getChildElement(root, "map");
        // This check runs before retCode is looked at, so a reply without a map fails even when it
        // reports code 2.
        if (map == null) { //银行返回的xml中没有map节点
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误，map节点不存在。", "CompanyPayImpl_1", "ebg-aqap-banks-hzyq-dc", new Object[0]));
        }
        // The bill code is read but not stored, so the query later sends an empty billCode.
        JDomUtils.getChildText(map, "billCode");

        // A retCode of 0 means accepted, not paid; the final result comes from
        // CompanyPayQueryImpl. Code 2 fails with the bank's message, and 9 becomes UNKNOWN. Any
        // other code leaves the payment state untouched.
        if ("0".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "CompanyPayImpl_2", "ebg-aqap-banks-hzyq-dc", new Object[0]), retCode, retMsg);

        } else if ("2".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL, ResManager.loadKDString("交易失败", "CompanyPayImpl_3", "ebg-aqap-banks-hzyq-dc", new Object[0]), retCode, retMsg);
        } else if ("9".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("通讯超时或异常。", "CompanyPayImpl_4", "ebg-aqap-banks-hzyq-dc", new Object[0]), retCode, retMsg);
        }

        // The response wraps the same list whose first item was just updated.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    //从银行参数中读取请求地址
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String uri = "";
        try {
            // On any exception the error is logged and the empty string is kept, so the factory
            // still receives an empty uri.
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }
}
