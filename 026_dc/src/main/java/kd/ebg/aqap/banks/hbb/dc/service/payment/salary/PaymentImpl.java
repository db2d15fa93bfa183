/*
 * Submits a batch of salary payments to the bank as one XML upload and turns the bank's reply into
 * a provisional state for every payment in the batch. configFactory sets the upload endpoint, pack
 * builds the message and parse reads only the common response head. Final outcomes are left to
 * QueryPayImpl, which defaultQueryClass names. The payer account, purpose and batch id come from
 * the first payment only, so the batch must be non-empty and share one payer account.
 */
package kd.ebg.aqap.banks.hbb.dc.service.payment.salary;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.util.HeadPacker;
import kd.ebg.aqap.banks.hbb.dc.util.HeadParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl {
    public PaymentImpl() {
    }

    public void configFactory(ConnectionFactory factory) {
        String s = "/eb2e/eb2e-transfer.PaySalaryUpload.do?";
        // The userPassword bank parameter is appended to the query string as is, followed by fixed
        // flags.
        s = s + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=1&_locale=zh_CN";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    public String getBizCode() {
        return "PaySalaryUpload";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("代发工资申请（eb2e-transfer. PaySalaryUpload）", "PaymentImpl_3", "ebg-aqap-banks-hbb-dc", new Object[0]);
    }

    public String getDeveloper() {
        return "jordan";
    }

    public int getBatchSize() {
        return 100;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    /**
     * Uses paymentInfos[0] unguarded, so an empty batch throws ArrayIndexOutOfBoundsException.
     */
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();

        Element ebank_root = new Element("Message");
        // The head carries the first payment's bank batch sequence id. QueryPayImpl.packList sends
        // the same id as ERPJnlNo to find this upload again.
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead("eb2e-transfer.PaySalaryUpload", paymentInfos[0].getBankBatchSeqId()));
        BigDecimal sumAmount = new BigDecimal("0");
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "payerAcNo", paymentInfos[0].getAccNo());
        // totalNum is the array length, so it always equals the number of detail rows written
        // below.
        JDomUtils.addChild(body, "totalNum", paymentInfos.length + "");
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example, March gives 2 + 1
        // = 3. The month and entryDate come from the current clock, not from the payments.
        int month = cal.get(Calendar.MONTH) + 1;
        JDomUtils.addChild(body, "releaseMonth", month + "");
        JDomUtils.addChild(body, "entryDate", DateUtil.formatDate(new Date()));
        // An empty explanation on the first payment falls back to the default localized purpose
        // text.
        if (StringUtils.isEmpty(paymentInfos[0].getExplanation())) {
            JDomUtils.addChild(body, "purpose", ResManager.loadKDString("代发", "PaymentImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]));
        } else {
            JDomUtils.addChild(body, "purpose", paymentInfos[0].getExplanation());
        }

        Element list = JDomUtils.addChild(body, "detailList");

        // Rows are numbered from 1, so j = 0 gives key1Seq "1".
        for (int j = 0; j < paymentInfos.length; ++j) {
            Element map = JDomUtils.addChild(list, "map");
            BigDecimal amount = paymentInfos[j].getAmount();
            // BigDecimal.add keeps the larger scale, so 100.00 plus 50.5 gives 150.50; the total
            // therefore matches the sum of the key4NetSalary values.
            sumAmount = sumAmount.add(amount);
            JDomUtils.addChild(map, "key1Seq", j + 1 + "");
            JDomUtils.addChild(map, "key2AcNo", paymentInfos[j].getIncomeAccNo());
            JDomUtils.addChild(map, "key3AcName", paymentInfos[j].getIncomeAccName());
            JDomUtils.addChild(map, "key4NetSalary", paymentInfos[j].getAmount().toString());
            JDomUtils.addChild(map, "key5Postscript", paymentInfos[j].getExplanation());
        }

        // totalAmount is added after the loop, so it follows detailList in the body.
        JDomUtils.addChild(body, "totalAmount", sumAmount.toString());
        String requestXml = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        return requestXml;
    }

    /**
     * A head code other than 00000000 marks every payment UNKNOWN rather than FAIL. A success code
     * only marks them SUBMITED, and the final state comes from the query.
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = HeadParser.parserCommonInfo(root);
        if (!"00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "PaymentImpl_1", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "PaymentImpl_2", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }

        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * Returns false, so this class is reached only through the class name set by PaymentPretment.
     */
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
