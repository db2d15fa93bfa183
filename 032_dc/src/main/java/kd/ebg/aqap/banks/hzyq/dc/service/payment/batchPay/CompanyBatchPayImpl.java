/*
 * Packs a multi-payment transfer (trade BY0002) into the bank's XML and maps the bank's reply onto
 * payment states. pack builds a body with the shared head, a map of payer and batch fields taken
 * from the first payment, and a loopData row per payment. It then serializes the body and prepends
 * the trade prefix and an eight-digit length header. parse reads retCode from the reply head and
 * sets one state on every payment in the request. Status checks go to CompanyBatchPayQueryImpl,
 * and configFactory points the connection at the bank parameter uri.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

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

public class CompanyBatchPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyBatchPayImpl.class);
    /**
     * Used both in the message head and, through headnumber, in the prefix 02BY0002 before the
     * XML.
     */
    private static final String tradeName = "BY0002";
    @Override
    public int getBatchSize(){
        return 150;
    }
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() { return CompanyBatchPayQueryImpl.class; }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return tradeName;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("杭州银行批量转账", "CompanyBatchPayImpl_0", "ebg-aqap-banks-hzyq-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Chosen only for pay-type requests with more than one payment whose purpose is not
        // salary; isSalary throws for any use code other than -1, and that exception leaves match.
        return "pay".equals(paymentInfo.getSubBizType()) && !HZYQ_Packer.isSalary(paymentInfo) && paymentInfo.getTotalCount() > 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = new Element("body");
        //公共头部
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root,head);
        //组装 map
        Element map = new Element("map");
        // Payer account, department, name and batch number come from the first payment only, so
        // the request must not be empty, and the other payments' payer fields are not sent.
        JDomUtils.addChild(map,"payerAccNo",paymentInfos[0].getAccNo());
        JDomUtils.addChild(map,"payerCorpCode",paymentInfos[0].getAccDept());
        JDomUtils.addChild(map,"payerCorpName",paymentInfos[0].getAccName());
        JDomUtils.addChild(map,"erpPayerCorpCode",RequestContextUtils.getBankParameterValue("erpPayerCorpCode"));
        JDomUtils.addChild(map,"erpBatchNo",paymentInfos[0].getBankBatchSeqId());
        JDomUtils.addChild(map,"erpReqUser","");
        JDomUtils.addChild(map,"isErpCode","0");
        JDomUtils.addChild(root,map);
        //组装 loopData
        Element loopData = new Element("loopData");
        JDomUtils.addChild(root,loopData);
        // Each payment becomes one row; its erpReqNo is the payment's bank detail sequence id, the
        // value the status query matches reply rows against.
        for(int i = 0;i< paymentInfos.length;i++){
            Element row = JDomUtils.addChild(loopData,"row");
            JDomUtils.addChild(row,"payeeAccNo",paymentInfos[i].getIncomeAccNo());
            JDomUtils.addChild(row,"payeeAccName",paymentInfos[i].getIncomeAccName());
            JDomUtils.addChild(row,"payeeBankName",paymentInfos[i].getIncomeBankName());
            JDomUtils.addChild(row,"payeeBankCode",paymentInfos[i].getIncomeCnaps());
            JDomUtils.addChild(row,"payMoney",paymentInfos[i].getAmount().toString());
            // Individual payees send 1 and companies 0; difSign is the inverse of is2SameBank, so
            // a same-bank payee sends 0 and another bank 1.
            JDomUtils.addChild(row,"isForindividual",paymentInfos[i].is2Individual() ? "1":"0");
            JDomUtils.addChild(row,"difSign",paymentInfos[i].is2SameBank()?"0":"1");
            JDomUtils.addChild(row,"quick","0");
            JDomUtils.addChild(row,"payFlow","2");
            JDomUtils.addChild(row,"payType","34");
            ZoneId zoneId = ZoneId.systemDefault();// 当前时区
            // The request time is placed in the JVM's default zone before formatting, so the wish
            // date is that zone's calendar day.
            ZonedDateTime zdt = paymentInfos[i].getRequestTime().atZone(zoneId);// 时区带回来的日期
            JDomUtils.addChild(row,"wishPayDate",HZYQ_Packer.formateY2SDate(Date.from(zdt.toInstant())));
            JDomUtils.addChild(row,"payPurpose",paymentInfos[i].getUseCn());
            JDomUtils.addChild(row,"rmk",paymentInfos[i].getExplanation());
            JDomUtils.addChild(row,"erpReqNo",paymentInfos[i].getBankDetailSeqId());
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                // Each payment's row carries its own addWord.
                JDomUtils.addChild(row, "addWord",BizNoUtil.cont(paymentInfos[i].getBankDetailSeqId(),paymentInfos[i].getExplanation()));
                PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos[i]);
            }
        }
        // The XML is serialized in the request charset; the length header added by createCommonMsg
        // counts bytes in the charset bank parameter, zero-padded to eight digits, and covers the
        // prefix too, e.g. a 177-byte XML plus the 8-character prefix gives 00000185.
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElement(root, "head");
        JDomUtils.getChildText(head, "erpSysCode");
        JDomUtils.getChildText(head, "custNo");
        JDomUtils.getChildText(head, "tradeName");
        // retCode and retMsg come from the reply's head element and drive the state chosen below.
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");
        Element loopData = root.getChild("loopData");
        // A reply without loopData is rejected before any state is set, whatever retCode says.
        if (loopData == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误，loopData节点不存在。", "CompanyBatchPayImpl_1", "ebg-aqap-banks-hzyq-dc"));
        }
        List list = loopData.getChildren("row");
        if (list == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误，row节点不存在。", "CompanyBatchPayImpl_2", "ebg-aqap-banks-hzyq-dc"));
        }
        for (int i = 0; i < list.size(); i++) {
            Element row = (Element) list.get(i);
            row.getChildTextTrim("billCode");
            row.getChildTextTrim("erpReqNo");
        }
        // retCode 0 marks every payment submitted, 2 failed and 9 unknown, each with the bank's
        // code and message; any other code leaves the payments' states as they were before parse.
        if ("0".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "CompanyBatchPayImpl_3", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        } else if ("2".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "CompanyBatchPayImpl_4", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        } else if ("9".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("通讯超时或异常。", "CompanyBatchPayImpl_5", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // A failure to read uri is only logged, so the factory then gets an empty uri.
        String uri = "";
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }
}
