/*
 * Sends a batch of outgoing payments with trade code 300006 in two parts. First, pack writes every
 * payment as a pipe-separated line under a header row and uploads that text as the batch seq id
 * plus .dat through UploadFrontProxy. Only then does it return the XML message naming the file,
 * the payer and the totals. recv unwraps the raw reply, and parse turns the bank's head result
 * into one state shared by every payment in the batch. getBatchSize reports 200, and status
 * follow-up goes through QueryBatchPayImpl.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.payment.batch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TCommon;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TPacker;
import kd.ebg.aqap.banks.ksrcb.dc.utils.UploadFrontProxy;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.route.PayTypeEnum;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 批量对外支付
 */
public class BatchPayImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(BatchPayImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "300006";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A request is taken only when its sub-business type is not overseas pay (compared
        // ignoring case) and its total count exceeds one, so a single payment is not matched here.
        String bizType = paymentInfo.getSubBizType();
        return !PayTypeEnum.OVERSEA_PAY.getName().equalsIgnoreCase(bizType)
                && paymentInfo.getTotalCount() > 1;
    }

    @Override
    public int getBatchSize() {
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryBatchPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        StringBuilder sb = new StringBuilder();
        // This running total is summed unrounded and is cut to two decimals only when written to
        // the amt element.
        BigDecimal totalAmount = new BigDecimal("0.00");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        //第一行标题，|分割
        sb.append("cert_type").append("|");     //证件类型
        sb.append("cert_no").append("|");   //证件号码
        sb.append("rcv_acno").append("|");   //收款人账号
        sb.append("rcv_cur_code").append("|");        //收款人币种
        sb.append("rcv_acname").append("|");       //收款人户名
        sb.append("rcv_accaddr").append("|"); //收款人地址
        sb.append("amt").append("|");   //付款金额
        sb.append("as_flag").append("|");//是否通过审查
        sb.append("as_acno").append("|");   //审查账号
        sb.append("as_acname").append("|"); //审查账号户名
        sb.append("rcv_bank_no").append("|"); //收款行开户行
        sb.append("rcv_bank_name").append("|"); //收款行开户行名称
        sb.append("bank_flag").append("|"); //是否同行交易
        sb.append("area_flag").append("|");     //是否同城交易
        sb.append("urgency_flag").append("|");//加急标志
        sb.append("purpose").append("|");//用途
        sb.append("postscript").append("|"); //附言
        sb.append("booking_flag").append("|"); //是否预约交易
        sb.append("booking_date").append("|"); //预约日期
        sb.append("booking_time").append("|"); //预约时间
        sb.append("mobiles").append("|"); //手机号
        sb.append("saverecvinfo_flag").append("|"); //保存收款人信息标志

        sb.append("\r\n");

        // The setting is read once before the loop, so every row in one batch uses the same
        // purpose format.
        boolean addKDFlagToPay = BankBusinessConfig.isAddKDFlagToPay();
        for (int i = 0; i < paymentInfos.size(); i++) {
            BigDecimal amt = paymentInfos.get(i).getAmount();
            totalAmount = totalAmount.add(amt);

            PaymentInfo paymentInfo = paymentInfos.get(i);
            // 第二行开始，每行对应一笔支付信息，通过|分割
            sb.append("").append("|");     //证件类型
            // The cert_no column carries each payment's bank detail sequence id, while cert_type
            // stays empty.
            sb.append(paymentInfo.getBankDetailSeqId()).append("|");   //证件号码
            sb.append(paymentInfo.getIncomeAccNo()).append("|");   //收款人账号
            sb.append(paymentInfo.getCurrency()).append("|");   //收款人币种
            sb.append(paymentInfo.getIncomeAccName()).append("|");   //收款人户名
            sb.append("").append("|");      //收款人地址
            sb.append(amt.toString()).append("|");      //付款金额
            sb.append("0").append("|");      //是否通过审查
            sb.append("").append("|");      //审查账号
            sb.append("").append("|");      //审查账号户名
            sb.append(paymentInfo.getIncomeCnaps()).append("|");      //收款行开户行
            sb.append(paymentInfo.getIncomeBankName()).append("|");      //收款行开户行名称
            // The senses differ: bank_flag and area_flag write 0 for same bank or same city and 1
            // otherwise, whereas urgency_flag writes 1 for urgent.
            sb.append((paymentInfo.is2SameBank() ? "0" : "1")).append("|");      //是否同行交易
            sb.append((paymentInfo.is2SameCity() ? "0" : "1")).append("|");      //是否同城交易
            sb.append((paymentInfo.is2Urgent() ? "1" : "0")).append("|");      //加急标志  0-普通，1-加急
            if (addKDFlagToPay) {
                // PaymentUtil.setKdFlagIDByBankBatchSeqID runs on the payment before its purpose
                // is written as batch seq id + KD@ + explanation, the form that DetailImpl later
                // splits apart.
                PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfo);
                sb.append(paymentInfo.getBankBatchSeqId()).append("KD@").append(paymentInfo.getExplanation()).append("|");
            } else {
                sb.append(paymentInfo.getExplanation()).append("|");      //用途
            }
            sb.append("").append("|");      //附言
            sb.append("").append("|");      //是否预约交易
            sb.append("").append("|");      //预约日期
            sb.append("").append("|");      //预约时间
            sb.append("").append("|");      //手机号
            sb.append("").append("|");      //保存收款人信息标志
            sb.append("\r\n");
        }
        String tr_code = "300006";
        // All batch-level fields come from the first payment, so its batch seq id, payer account,
        // currency, name and purpose stand for the whole batch. An empty list fails here with an
        // index exception.
        Element ap = TPacker.createCommonHead(tr_code, paymentInfos.get(0).getBankBatchSeqId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getBankBatchSeqId());//批次号
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());//付款人账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());//付款人币种
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());//付款人户名
        JDomUtils.addChild(body, "pay_accaddr", "");//付款人地址
        // Example: amounts 10.005 and 5 total 15.005, which RoundingMode.DOWN writes as 15.00.
        // toPlainString keeps exponent notation out of the value.
        JDomUtils.addChild(body, "amt", totalAmount.setScale(2, RoundingMode.DOWN).toPlainString());
        JDomUtils.addChild(body, "count", paymentInfos.size() + "");//总笔数
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation());//用途
        JDomUtils.addChild(body, "postscript", "");//附言
        JDomUtils.addChild(body, "delay_flag", "0");//延迟处理标志
        // The uploaded file and the file_name element share this name, so changing one requires
        // changing the other.
        String fileName = paymentInfos.get(0).getBankBatchSeqId() + ".dat";
        JDomUtils.addChild(body, "file_name", fileName);
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, EBContext.getContext().getCharsetName());

        //上传文件
        try {
            // The upload runs inside pack, before any message is sent. If it fails, a service
            // exception is thrown and no request message is returned.
            log.info("开始上传批量对外支付文件，文件名:{}", fileName);
            UploadFrontProxy uploadFrontProxy = new UploadFrontProxy();
            uploadFrontProxy.setFileContent(sb.toString());
            uploadFrontProxy.doBiz(fileName);
            log.info("批量对外支付文件上传成功，文件内容:{}", sb.toString());
        } catch (Exception e) {
            log.error("批量对外支付文件上传异常", e);
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("【批量对外支付】文件上传失败。",
                            "BatchPayImpl_0", "ebg-aqap-banks-ksrcb-dc", new Object[0]), e);
        }
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        Element ap = JDomUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element head = ap.getChild("head");
        BankResponse bankResponse = TCommon.parseBankResponse(head);

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Success here only means the bank accepted the batch, so every payment becomes SUBMITED.
        // Any other code marks all of them UNKNOWN rather than failed.
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                    "BatchPayImpl_1", "ebg-aqap-banks-ksrcb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知",
                    "BatchPayImpl_2", "ebg-aqap-banks-ksrcb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The reply is unwrapped the same way as in DetailImpl.recv, so parse gets the XML for
        // string2Root.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

}
