/*
 * Builds the bank request for a batch outward payment and reads the bank's immediate reply. pack
 * takes the payer details and batch id from the first payment and puts them in an XML "ap"
 * message. It writes one pipe-delimited detail line per payment into a text file, uploads that
 * file through FileProxy, and places only the file name in the XML. parse reads just the response
 * header: code "0000" marks every payment SUBMITED, and any other code marks them UNKNOWN. Final
 * per-item results are left to CompanyBatchPayQueryImpl, the default query class.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.batch;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.services.proxy.FileProxy;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 对公批量付款 交易代码： 300006
 **/
public class CompanyBatchPayImpl extends AbstractPayImpl implements IPay {

    private final static EBGLogger log = EBGLogger.getInstance().getLogger(CompanyBatchPayImpl.class);

    @Override
    public int getBatchSize() {
        // The batch size reported to the framework is 50 payments per request.
        return 50;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent through this class are later polled with CompanyBatchPayQueryImpl, which
        // in turn matches on this class name.
        return CompanyBatchPayQueryImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "300006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量对外支付", "CompanyBatchPayImpl_0", "ebg-aqap-banks-njb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches only merged payments of sub-type "pay" (case-insensitive) with a total count
        // above 1, so a single payment with total count 1 is not handled here.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) &&
                paymentInfo.getTotalCount() > 1 &&
                paymentInfo.is2Merge();
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return this.doBiz(request);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // 同一批次的
        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        // The list must hold at least one payment, because batch-wide values are read from
        // paymentInfos[0].
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);

        log.info("批量付款请求开始...");
        Element ebank_root = new Element("ap");
        // The header is packed from biz code 300006 and the whole payment array with flag "1"; the
        // query side uses getHeadPackerData with "0" instead.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(getBizCode(), paymentInfos, "1"));
        // The first payment's bank batch sequence id is used three ways: as batch_no, as the
        // second field of every detail line, and as the prefix of the uploaded file name.
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        Element body = JDomUtils.addChild(ebank_root, "body");
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);  //银行批次号
        JDomUtils.addChild(body, "pay_acno", paymentInfos[0].getAccNo());    //付款帐号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos[0].getCurrency());//付款帐户币种
        JDomUtils.addChild(body, "pay_acname", paymentInfos[0].getAccName());
        JDomUtils.addChild(body, "pay_accaddr", paymentInfos[0].getBankAddress());
        // The detail file's title line has 22 field names, each followed by "|" and ending in
        // CRLF; every data line below must keep the same 22-field layout.
        String content = "cert_type|cert_no|rcv_acno|rcv_code|rcv_acname|rcv_accaddr|amt|as_flag|as_acno|as_acname|rcv_bankno|rcv_bankname|bank_flag|area_flag|urgency_flag|purpose|postscript|booking_flag|booking_date|booking_time|mobiles|saverecvinfo_flag|\r\n";
        // The starting value has scale 2, and BigDecimal addition keeps the larger scale, so
        // amounts 100.5 and 20 sum to 120.50.
        BigDecimal totalamt = new BigDecimal("0.00");
        StringBuilder stringBuilder = new StringBuilder(content);
        for (int i = 0; i < paymentInfos.length; i++) {
            // Each line starts with an empty cert_type, so the batch id lands in cert_no and the
            // currency lands in rcv_code. The bank, area and urgency flags write 0 for true and 1
            // for false, and the explanation fills both purpose and postscript. A null text value
            // is written by StringBuilder as the word null.
            stringBuilder.append("|").append(bankBatchSeqId) // 证件类型为空; 证件号码
                    .append("|").append(paymentInfos[i].getIncomeAccNo())  // 收款帐号		必输
                    .append("|").append(paymentInfos[i].getCurrency())  // 收款帐户币种		必输
                    .append("|").append(paymentInfos[i].getIncomeAccName())  //收款帐户名
                    .append("|").append("") //收款帐户地址
                    .append("|").append(paymentInfos[i].getAmount().toString()) //转账金额		必输
                    .append("|").append("") //as_flag
                    .append("|").append("")  //自定义号(付款帐号)  选输
                    .append("|").append("") //自定义名(付款帐户名) 选输
                    .append("|").append(paymentInfos[i].getIncomeCnaps())   //收款银行CNAPS号:	必输
                    .append("|").append(paymentInfos[i].getIncomeBankName()) //收款银行名称
                    .append("|").append(paymentInfos[i].is2SameBank() ? 0 : 1) //是否同行   0-同行，1跨行，	必输
                    .append("|").append(paymentInfos[i].is2SameCity() ? 0 : 1) //是否同城  	0-同城，1-异地	必输
                    .append("|").append(paymentInfos[i].is2Urgent() ? 0 : 1) //是否加急
                    .append("|").append(paymentInfos[i].getExplanation()) //用途
                    .append("|").append(paymentInfos[i].getExplanation()) //附言  可以根据实际情况自定义，选输
                    .append("|").append("") //是否立即交易
                    .append("|").append("") //预约日期
                    .append("|").append("") //预约时间
                    .append("|").append("")  //手机号
                    .append("|").append("") //是否保存到收款人名册  0未保存,1保存
                    .append("|")
                    .append("\r\n");
            // The same amount that goes into the line is also added to the total that becomes the
            // body's amt.
            totalamt = totalamt.add(paymentInfos[i].getAmount());
        }
        content = stringBuilder.toString();
        // count and amt are added only after the loop, because both depend on every line having
        // been processed.
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.length)); //总条数
        JDomUtils.addChild(body, "amt", String.valueOf(totalamt));  // 批量总金额
        JDomUtils.addChild(body, "purpose", "");
        JDomUtils.addChild(body, "postscript", ResManager.loadKDString("批量付款", "CompanyBatchPayImpl_1", "ebg-aqap-banks-njb-dc"));
        JDomUtils.addChild(body, "Delay_flag", ResManager.loadKDString("滞留标志", "CompanyBatchPayImpl_2", "ebg-aqap-banks-njb-dc"));
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMddHHmmss");
        // The file name is the batch id, "@", and the current time as 14 digits in yyyyMMddHHmmss,
        // so two packs of the same batch in the same second produce the same name.
        String file_name = bankBatchSeqId + "@" + date;
        // The detail content is uploaded inside pack, before the request naming it is returned.
        new FileProxy().upload(file_name, content);
        JDomUtils.addChild(body, "file_name", file_name);
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());


        // TCommon.createCommonMsg wraps the XML, and parse undoes this wrapping with
        // TCommon.parseRecvMsg.
        return TCommon.createCommonMsg(requestXml);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // Even code "0000" yields SUBMITED rather than SUCCESS, because item outcomes come from
        // the query. Any other code yields UNKNOWN, not FAIL.
        if ("0000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "CompanyBatchPayImpl_3", "ebg-aqap-banks-njb-dc"), bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "CompanyBatchPayImpl_4", "ebg-aqap-banks-njb-dc"), bankStatus, headRsp.getResponseMessage());
        }
        // The response wraps the same payment list whose states were just set.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
