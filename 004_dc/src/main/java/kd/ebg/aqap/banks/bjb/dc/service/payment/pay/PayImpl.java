/*
 * Sends a batch of payments to individuals at other banks as one bank message under transaction
 * code CebankKHReimburseOp. match decides which payments take this route. pack turns the request
 * into XML through packPay, and parse maps the bank's reply onto every payment in the batch
 * through parseResponse. QueryPayImpl, named by defaultQueryClass, is the paired status query.
 * Both static helpers take the transaction code or request as arguments and keep no state between
 * calls.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.pay;

import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bjb.dc.service.BjbUtils;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.SettBankKeyWordsRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 付款接口对外实现
 */
public class PayImpl extends AbstractPayImpl implements IPay {


    /**
     * The pay classes in this package pass true to the shared login session setup, while every
     * query class passes false.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        LoginImpl.getInstance().configFactoryForSession(factory, true);
    }

    /**
     * Returns a fixed 60, whereas CommSalaryPayImpl reads its batch size from BankBusinessConfig.
     */
    @Override
    public int getBatchSize() {
        return 60;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Same transaction code that getBizCode reports, so the two must change together.
        String transCode = "CebankKHReimburseOp";
        return packPay(bankPayRequest, transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest paymentRequest, String responseStr) {
        return parseResponse(paymentRequest, responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 请求报文（代发报文）拼装打包.
     *
     * @param request
     * @param transCode
     * @return
     */
    public static String packPay(BankPayRequest request, String transCode) {
        // The batch-level fields (head serial, payer account, total amount) all come from the
        // first entry, so the list must not be empty; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        //fileRoot根节点
        Element root = new Element("BCCBEBankData");
        //加入头部节点
        Element head = PackerUtil.createRequestHead(transCode, paymentInfo.getBankBatchSeqId());

        // ReqParam hangs under the head element, not the root, and the root receives the finished
        // head only at the end.
        Element param = JDomUtils.addChild(head, "ReqParam");
        JDomUtils.addChild(param, "payDepAcc", paymentInfo.getAccNo());
        // The order date is the date at the moment of packing, formatted by LocalDateUtil.
        JDomUtils.addChild(param, "precontractTime", LocalDateUtil.formatDate(LocalDate.now()));
        // totalNum counts the entries, so three payments give "3". totalAmt on the next line is
        // not summed here but read from the first entry's total amount.
        JDomUtils.addChild(param, "totalNum", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(param, "totalAmt", BjbUtils.bigDecimal2Str(paymentInfo.getTotalAmount()));
        JDomUtils.addChild(param, "currencyType", "01");//人民币
        JDomUtils.addChild(param, "hideFlag", "1");//客户一次性录入操作员标识 0:不使用 1:使用
        JDomUtils.addChild(param, "reqReserved1", "");//保留
        JDomUtils.addChild(param, "reqReserved2", "");//保留
        //循环添加opReqSet
        Element opReqSet = JDomUtils.addChild(param, "opReqSet");
        // One opRequest is added per payment, in list order, each keyed by that payment's bank
        // serial number as orderNo.
        for (int i = 0, len = paymentInfos.size(); i < len; i++) {
            Element opRequest = JDomUtils.addChild(opReqSet, "opRequest");
            JDomUtils.addChild(opRequest, "orderNo", paymentInfos.get(i).getBankSerialNo());
            JDomUtils.addChild(opRequest, "recPerAcc", paymentInfos.get(i).getIncomeAccNo());
            JDomUtils.addChild(opRequest, "recPerName", paymentInfos.get(i).getIncomeAccName());
            JDomUtils.addChild(opRequest, "certType", "");
            JDomUtils.addChild(opRequest, "certNum", "");
            // The payee bank name is sent as given and is also the key for looking up the clearing
            // bank number.
            String bankName = paymentInfos.get(i).getIncomeBankName();
            JDomUtils.addChild(opRequest, "recBankName", bankName);
            // The repository is fetched from the Spring context once per entry, inside the loop.
            SettBankKeyWordsRepository settBankKeyWordsRepository = SpringContextUtil
                    .getBean(SettBankKeyWordsRepository.class);
            String recBankNo = settBankKeyWordsRepository.matchBankNoByKey(bankName);
            // An entry with no matching number aborts packing of the whole batch with a service
            // exception naming that bank, so no request is built for the other entries either.
            if (StringUtils.isEmpty(recBankNo)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager
                        .loadKDString("未维护银行%s的接收清算行行号,请在清算行管理页面维护清算行号", "PayImpl_0",
                                "ebg-aqap-banks-bjb-dc", new Object[]{}), bankName));
            }
            JDomUtils.addChild(opRequest, "recBankNo", recBankNo);
            // Each payAmt is that entry's own amount, formatted by the same
            // BjbUtils.bigDecimal2Str call as totalAmt.
            JDomUtils.addChild(opRequest, "payAmt", BjbUtils.bigDecimal2Str(paymentInfos.get(i).getAmount()));
            JDomUtils.addChild(opRequest, "userRem", "");
            JDomUtils.addChild(opRequest, "reqDetail1", "");
            JDomUtils.addChild(opRequest, "reqDetail2", "");
            JDomUtils.addChild(opRequest, "reqDetail3", "");
        }

        // The head, carrying all parameters and detail rows, is attached to the root only after
        // every entry has passed the bank number check.
        JDomUtils.addChild(root, head);
        // The trailing true is passed only here; QueryPayImpl calls the two-argument joinRequest.
        return PackerUtil.joinRequest(root, transCode, true);
    }

    /**
     * 返回报文解析, 逐个判断元素节点值，然后进行逻辑处理.
     *
     * @param request
     * @param responseStr
     * @return
     */
    public static EBBankPayResponse parseResponse(BankPayRequest request, String responseStr) {
        // The reply text is read as GB18030.
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        // 错误码
        BankResponse bankResponse = ParserUtil.parserRep(root);
        String code = bankResponse.getResponseCode();
        // 错误信息
        String message = bankResponse.getResponseMessage();

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only response code "0" leads into the opRep body, and then every payment in the batch
        // gets the same state from the single result value.
        if ("0".equalsIgnoreCase(code)) {
            Element req = JDomUtils.getChildElementNotNull(root, "opRep");
            Element opResult = JDomUtils.getChildElementNotNull(req, "opResult");
            String result = JDomUtils.getChildTextNotNull(opResult, "result");
            // FAIL and UNKNOWN keep the bank's message, while the SUBMITED branch replaces it with
            // a fixed localized processing note; in every branch the result value is stored as the
            // code.
            switch (result) {
                // 4 为失败，3 当作处理中，其余为未知
                case "4":
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", result, message);
                    break;
                case "3":
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", result,
                            ResManager.loadKDString("银行处理中", "ParserUtil_11", "ebg-aqap-banks-bjb-dc", new Object[]{}));
                    break;
                default:
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", result, message);
                    break;
            }
        } else {
            // Any other response code is not treated as failure: all payments become UNKNOWN,
            // recording the bank's code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", code, message);
        }
        // The response wraps the same PaymentInfo objects whose states were just set.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Must equal the transCode used in pack.
     */
    @Override
    public String getBizCode() {
        return "CebankKHReimburseOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行代发报销", "PayImpl_1", "ebg-aqap-banks-bjb-dc", new Object[0]);
    }

    /**
     * 开启跨行代发报销时，付给个人且跨行的普通付款通过该业务编码支付
     *
     * @param paymentInfo
     * @return
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // With the same setting on and a payment to an individual, CommSalaryPayImpl.match takes
        // the same-bank case and this takes the other-bank case, so the two never both match a
        // "pay" entry.
        if (("pay".equals(paymentInfo.getSubBizType()) && BankBusinessConfig.isCebankKHReimburseOp()
                && paymentInfo.is2Individual() && !paymentInfo.is2SameBank())) {
            return true;
        }
        return false;
    }
}
