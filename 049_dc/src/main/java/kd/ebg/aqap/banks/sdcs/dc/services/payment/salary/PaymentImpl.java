/*
 * Sends up to 2000 salary payments as one batch message. pack gives every payment in the batch the
 * same new serial as "pay_serial" and writes a header with the payer account, count, total amount,
 * current month and time. One row per payee then goes under tranDetail. The message is built from
 * the body outward: the body goes into a root element, and a report header from PackerHelper is
 * placed in front of the serialized XML. parse only tells whether the bank accepted the batch; the
 * per-payee outcome is set later by QueryPaymentImpl.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.payment.salary;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.ebg.aqap.banks.sdcs.dc.services.PackerHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * agencyPay    代发工资（批量）
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        return 2000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The salary sub-type is matched without regard to case.
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The header's payer account, name and currency come from this first payment only; an
        // empty list throws IndexOutOfBoundsException here.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String serial = PackerHelper.getSeq();
        // One serial covers the whole batch: QueryPaymentImpl reads it from the first payment and
        // queries the batch with it.
        PaymentInfoSysFiled.set(paymentInfos, "pay_serial", serial);

        Element bodyEelement = PackerHelper.createRequestBody("agencyPay", serial);
        Map<String, String> map = new LinkedHashMap<>(8);

        map.put("payAccount",paymentInfo.getAccNo());
        map.put("payAccountName", paymentInfo.getAccName());
        // Example: payments of 100.00, 250.50 and 49.50 give totalNumber "3" and a totalAmount
        // formatted from the sum 400.00 computed by calcTotalAmt.
        map.put("totalNumber", String.valueOf(paymentInfos.size()));
        map.put("totalAmount", BigDecimalHelper.plain2(calcTotalAmt(paymentInfos)));
        // yyyyMM gives the year and month of the moment pack runs as six digits.
        map.put("payMonth", DateTimeUtils.format(new Date(), "yyyyMM"));
        map.put("currencyType", paymentInfo.getCurrency());
        map.put("orderFlowNo", serial);
        map.put("dscrpCod", "0002");//摘要码 0002 工资。
        map.put("trsDateTime", DateTimeUtils.format(new Date(),"yyyyMMddHHmmss"));
        Element element = PackerHelper.crateParamElement(map);

        Element tranDeatail = new Element("tranDetail");
        Map<String, String> rowMap = new LinkedHashMap<>(8);

        for(PaymentInfo pInfo: paymentInfos) {
            // SalaryId carries each payment's bank serial number; QueryPaymentImpl uses this value
            // to match partial-success rows back to payments.
            rowMap.put("SalaryId", pInfo.getBankSerialNo());
            rowMap.put("employeeId", "");
            rowMap.put("employeeName", pInfo.getIncomeAccName());
            rowMap.put("cardNo", pInfo.getIncomeAccNo());
            rowMap.put("payAmount", pInfo.getAmount().toString());
            rowMap.put("comment", pInfo.getExplanation());

            Element row = PackerHelper.crateElement("row", rowMap);

            JDomUtils.addChild(tranDeatail, row);
        }

        JDomUtils.addChild(element, tranDeatail);

        JDomUtils.addChild(bodyEelement, element);

        // The order matters: the body must be complete before this point, because the root is
        // built from the body and the report header from the root.
        Element rootElement = PackerHelper.createRequestHander(bodyEelement);
        JDomUtils.addChild(rootElement, bodyEelement);
        StringBuilder stringBuilder = PackerHelper.createReportHander(rootElement, "agencyPay", serial);

        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(rootElement, RequestContextUtils.getCharset());
        return stringBuilder.append(xml).toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The first 56 characters of the reply are skipped before it is parsed as XML.
        Element root = JDomUtils.string2Root(rspStr.substring(56), RequestContextUtils.getCharset());
        Element opRep = root.getChild("opRep");
        String returnCode = opRep.getChildTextTrim("hostReturnCode");
        String errMsg = opRep.getChildTextTrim("hostErrorMessage");

        // Only a return code made only of zeros, such as "0" or "000000", counts as accepted. The
        // batch is then SUBMITED rather than SUCCESS, and its final state is set by
        // QueryPaymentImpl. Any other code marks every payment UNKNOWN, not FAIL.
        if (Pattern.matches("0+", returnCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", returnCode, errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", returnCode, errMsg);
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(PackerHelper.addUrl());
    }

    /**
     * Starts from 0.00 and adds each amount through BigDecimalHelper.add; an empty list returns
     * 0.00.
     */
    public BigDecimal calcTotalAmt(List<PaymentInfo> paymentInfos) {
        BigDecimal total = new BigDecimal("0.00");
        for(PaymentInfo paymentInfo : paymentInfos) {
            total = BigDecimalHelper.add(total, paymentInfo.getAmount());
        }
        return total;
    }
}
