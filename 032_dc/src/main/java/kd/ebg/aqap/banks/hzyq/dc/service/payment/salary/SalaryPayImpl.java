/*
 * Builds and parses the batch salary payment message with trade code BY0008. pack turns a
 * request's payments into a body element: a head from HZYQ_Packer, a map of batch fields taken
 * from the first payment, and a loopData row for each payment. The XML is then prefixed with
 * HZYQ_Packer.headnumber and wrapped by TCommon. parse reads only the reply head and gives every
 * payment in the batch one state. Per-item results come later from SalaryQueryPayImpl, the class
 * that defaultQueryClass returns, and configFactory points both at the bank parameter "uri".
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.salary;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryPayImpl extends AbstractPayImpl implements IPay
{
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryPayImpl.class);

    private static final String tradeName = "BY0008";

    /**
     * Each request carries at most 20 payments; SalaryQueryPayImpl uses the same limit.
     */
    public int getBatchSize() {
        return 20;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    public String getDeveloper(){return "";
    }

    public String getBizCode(){return "";
    }

    public String getBizDesc(){return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts a payment in two cases: its subBizType is "pay_for_salary" and it goes to an
        // individual, or its subBizType is "pay" and HZYQ_Packer.isSalary says it is salary. Any
        // other subBizType, such as "pay_for_salary" to a company, is not matched.
        return ("pay_for_salary".equals(paymentInfo.getSubBizType()) && paymentInfo.is2Individual()) ||
                ("pay".equals(paymentInfo.getSubBizType()) && HZYQ_Packer.isSalary(paymentInfo));
    }

    /**
     * Batch-level values come from paymentInfos[0], so an empty payment list fails with an index
     * error before any XML is built.
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos=Utils.listToArray(bankPayRequest.getPaymentInfos());

        // 单笔bodyXML实体 以及 单笔明细
        PaymentInfo pay = paymentInfos[0];
        //根目录
        Element root = new Element("body");
        // The head element is built from the trade name alone; the same name is passed to
        // headnumber below.
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);

        //map
        Element map = new Element("map");
        // Payer account, department and name are taken from the first payment only, so payer
        // fields on the other payments are not sent.
        JDomUtils.addChild(map, "payerAccNo", paymentInfos[0].getAccNo());
        JDomUtils.addChild(map, "payerCorpCode", paymentInfos[0].getAccDept());
        JDomUtils.addChild(map, "payerCorpName", paymentInfos[0].getAccName());
        JDomUtils.addChild(map, "erpPayerCorpCode", RequestContextUtils.getBankParameterValue("erpPayerCorpCode"));
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());
        // erpReqUser is sent empty. busiType below is "1" only when the first payment's usage text
        // equals the localized label SalaryPayImpl_0, and "2" for any other text, including null.
        JDomUtils.addChild(map, "erpReqUser","");
        //工资、代发工资 1：工资  2：奖金
        if (ResManager.loadKDString("工资", "SalaryPayImpl_0", "ebg-aqap-banks-hzyq-dc")
                .equals(paymentInfos[0].getUseCn()))
            JDomUtils.addChild(map, "busiType", "1");
        else
            JDomUtils.addChild(map, "busiType", "2");
        JDomUtils.addChild(map, "wageTitle", paymentInfos[0].getExplanation());
        // totalMoney is the first payment's batch total amount. totalCount is the array length, so
        // a batch of 3 payments sends "3".
        JDomUtils.addChild(map, "totalMoney", paymentInfos[0].getTotalAmount().toString());
        String t=Integer.toString(paymentInfos.length);
        JDomUtils.addChild(map, "totalCount", t);
        //LocalDateTime --> ZonedDateTime --> Date
        ZoneId zoneId = ZoneId.systemDefault();
        // requestTime has no zone, so the JVM default zone fixes the instant; wishPayday can
        // therefore shift by a day between servers set to different zones.
        ZonedDateTime zdt=paymentInfos[0].getRequestTime().atZone(zoneId);  //Combines this time with a time-zone to create a  ZonedDateTime.
        JDomUtils.addChild(map, "wishPayday", HZYQ_Packer.formateY2SDate(Date.from(zdt.toInstant())));
        // isErpCode and payFlow are fixed constants for this trade.
        JDomUtils.addChild(map, "isErpCode","0");
        JDomUtils.addChild(map, "payFlow", "2");

        JDomUtils.addChild(root, map);

        // loopData
        Element loopData = new Element("loopData");
        JDomUtils.addChild(root, loopData);

        //多笔row 每笔都打包下面的row
        for (int i = 0; i < paymentInfos.length; i++) {
            // Rows follow the list order. empNo carries each payment's bank serial number, and amt
            // is the BigDecimal's toString form.
            Element row = JDomUtils.addChild(loopData, "row");
            JDomUtils.addChild(row, "empNo", paymentInfos[i].getBankSerialNo());
            JDomUtils.addChild(row, "userName", paymentInfos[i].getIncomeAccName());
            JDomUtils.addChild(row, "bankAcc", paymentInfos[i].getIncomeAccNo());
            JDomUtils.addChild(row, "payeeBankName", paymentInfos[i].getIncomeBankName());
            JDomUtils.addChild(row, "amt", paymentInfos[i].getAmount().toString());
            JDomUtils.addChild(row, "purpose",paymentInfos[i].getUseCn());
            JDomUtils.addChild(row, "rmk",paymentInfos[i].getExplanation());
            // difBank is always sent empty; the payee bank is identified by name and CNAPS code
            // instead.
            JDomUtils.addChild(row, "difBank", "");
            JDomUtils.addChild(row, "payeeBankCode", paymentInfos[i].getIncomeCnaps());
        }

        // The same context charset serializes this request and later parses the reply in parse.
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        // The headnumber prefix goes before the serialized XML, and only then is the whole string
        // wrapped by TCommon.
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        return TCommon.createCommonMsg(rspmsg);
    }

    /**
     * retCode "0" means accepted, so payments become SUBMITED rather than SUCCESS and wait for the
     * query. "2" gives FAIL; "9" and any other or missing code give UNKNOWN. Every payment in the
     * batch gets the same state and the bank's retCode and retMsg.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest,String rspStr) {

        PaymentInfo[] paymentinfos = Utils.listToArray(bankPayRequest.getPaymentInfos());
        //根目录
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //head
        Element head = JDomUtils.getChildElement(root, "head");
        String erpSysCode = JDomUtils.getChildText(head, "erpSysCode");
        String custNo = JDomUtils.getChildText(head, "custNo");
        String TradeName = JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");

        //map
        Element map = root.getChild("map");
        String wageNo = JDomUtils.getChildText(map, "wageNo");//任务编号

        if ("0".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentinfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("交易处理中","SalaryPayImpl_1", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        } else if ("2".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentinfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败","SalaryPayImpl_2", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        } else if ("9".equals(retCode)) {//通讯超时或异常
            EBGBusinessUtils.setPaymentState(paymentinfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("通讯超时或异常。","SalaryPayImpl_3", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentinfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("其他状态","SalaryPayImpl_4", "ebg-aqap-banks-hzyq-dc"), retCode, retMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * After the superclass setup, the URI is replaced by the bank parameter "uri". If reading it
     * throws, the error is logged and an empty URI is set anyway.
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        String uri="";
        try{
            uri = RequestContextUtils.getBankParameterValue("uri");
        }catch(Exception e){
            log.error("杭州银企获取uri异常",e);
        }
        log.info("杭州财政系统URI路径:{}",uri);
        connectionFactory.setUri(uri);
    }

}
