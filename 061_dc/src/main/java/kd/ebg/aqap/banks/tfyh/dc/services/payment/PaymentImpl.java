/*
 * Builds a single transfer request for the bank and records whether the bank accepted it. pack
 * accepts one payment and makes a bill code from the current date and a four-digit counter. It
 * fills the Transfer message from the payment's fields and from configuration, then stores the
 * bill code on the payment. parse only reports acceptance; the final outcome is left to
 * QryPaymentImpl, which defaultQueryClass names and which needs the stored bill code to build its
 * query.
 */
package kd.ebg.aqap.banks.tfyh.dc.services.payment;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tfyh.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.tfyh.dc.services.Packer;
import kd.ebg.aqap.banks.tfyh.dc.services.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔付款的报文组装和解析。
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);


    @Override
    public int getBatchSize() {
        // Returns 0, the same as the status query class.
        return 0;
    }

    // 付款状态同步使用的查询实现
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class finds the payment by the billCode that pack stores, so both classes must
        // use the same field name.
        return QryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        //1、获得批量交易里的所有交易数据。
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The first payment is taken before the size check, and a request with more than one
        // payment is then rejected.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂不支持批量付款。",
                    "PaymentImpl_0", "ebg-aqap-banks-tfyh-dc"));
        }
        // The header carries the bank batch sequence id, while the status query uses the detail
        // sequence id.
        Element request = Packer.buildTranHead("Transfer", paymentInfo.getBankBatchSeqId());

        //3、对body部分进行处理
        Element body = request.getChild("body");
        //3.1、
        Element entity = JDomUtils.addChild(body, "entity");
        JDomUtils.addChild(entity, "voucherType", "1");
        // This is the two-digit year, month and day of the current date, so the bill code depends
        // on when pack runs, not on the booking time.
        String datestr = DateTimeUtils.format(new Date(), "yyMMdd");
        // 单据号：B + 日期 + 4位序号
        String count = Sequence.getAutoincrementNumberWithCycle(4);
        // billCode is "B" + yyMMdd + the next 4-digit number, e.g. "B2401150001", so payments of
        // the same day get their own bill codes.
        String billCode = "B" + datestr + String.format("%04d", Integer.parseInt(count));

        JDomUtils.addChild(entity, "billCode", billCode);
        JDomUtils.addChild(entity, "payerAccount", paymentInfo.getAccNo());
        JDomUtils.addChild(entity, "receiveAccount", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(entity, "receiveName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(entity, "receiveBank", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(entity, "depositCode", paymentInfo.getIncomeCnaps());
        // The booking time is sent with second precision.
        JDomUtils.addChild(entity, "wishTime", paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // 设置预约付款标志
        PaymentUtil.setBookPayFlag(paymentInfos);
        //金额
        JDomUtils.addChild(entity, "tradeMoney", paymentInfo.getAmount().toPlainString());
        // Each boolean flag on the payment is sent as "1" for true and "0" for false.
        JDomUtils.addChild(entity, "urgentFlag", paymentInfo.is2Urgent() ? "1" : "0");
        JDomUtils.addChild(entity, "privateFlag", paymentInfo.is2Individual() ? "1" : "0");
        //用途
        JDomUtils.addChild(entity, "tradeUsage", paymentInfo.getExplanation());
        // Whether the bank must approve comes from the bank business configuration, not from the
        // payment.
        JDomUtils.addChild(entity, "approvalFlag", BankBusinessConfig.isCheck() ? "1" : "0");
        // userCode is read from the bank parameters of the current request context.
        JDomUtils.addChild(entity, "userCode", RequestContextUtils.getBankParameterValue("userCode"));
        //科目代码 不支持获取传空
        JDomUtils.addChild(entity, "subjectCode", "");
        JDomUtils.addChild(entity, "absInfo", "");
        //备注
        JDomUtils.addChild(entity, "postScript", "");
        //摘要
        JDomUtils.addChild(entity, "tradeMemo", "");


        // A unit code configured for the payer account wins; the bank-level unitCode parameter is
        // used only when that lookup returns null.
        String unitCodeAccno = BankBusinessConfig.getPayUnitCode(paymentInfo.getAccNo());
        JDomUtils.addChild(entity, "unitCode", unitCodeAccno
                == null ? RequestContextUtils.getParameter().getBankParameter("unitCode") : unitCodeAccno);

        // 记录单据号，供付款状态查询使用。
        PaymentInfoSysFiled.set(paymentInfo, "billCode", billCode);
        // The request is serialized in the request charset, the same one parse uses to read the
        // reply.
        return JDomUtils.root2String(request, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankResponse) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element responseElement = JDomUtils.string2Root(bankResponse, RequestContextUtils.getCharset());

        //1、银行公共响应解析
        BankResponse bankOut = Parser.parser(responseElement);
        // A non-empty header response code throws before any payment state is changed.
        if (!StringUtils.isEmpty(bankOut.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款异常 :%s。", "PaymentImpl_5", "ebg-aqap-banks-tfyh-dc"), bankOut.getResponseMessage()));
        }
        Element body = responseElement.getChild("body");
        Element entity = JDomUtils.getChildElement(body, "entity");
        String retCode = JDomUtils.getChildText(entity, "retCode");
        String retMsg = JDomUtils.getChildText(entity, "retMsg");
        // Code "0" only means the bank accepted the transfer, so the payment becomes SUBMITED, not
        // SUCCESS.
        if ("0".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行已接收", "PaymentImpl_2", "ebg-aqap-banks-tfyh-dc"), retCode, retMsg);
        } else {
            // Any other code, including a missing one, marks the payment UNKNOWN rather than FAIL,
            // and the bank code and message are kept with the state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "PaymentImpl_3", "ebg-aqap-banks-tfyh-dc"), retCode, retMsg);
        }

        return new EBBankPayResponse(paymentInfos);
    }


    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This matches the transaction code that pack writes into the request header.
        return "Transfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔付款", "PaymentImpl_4", "ebg-aqap-banks-tfyh-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //仅处理 pay 子业务类型
        if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            return true;
        }
        return false;
    }
}
