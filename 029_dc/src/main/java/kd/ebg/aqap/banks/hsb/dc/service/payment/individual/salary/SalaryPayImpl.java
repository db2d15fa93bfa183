/*
 * Submits a payroll batch in two steps. pack first writes one pipe-separated line per payment and
 * uploads it through FileUpload as the batch sequence id plus .txt. It then builds a 300002
 * message whose body describes the batch and names that file. Batch-wide fields come from the
 * first payment, the amount is the sum over all payments and the count is the list size.
 * SalaryQueryPayImpl, named by defaultQueryClass, later reads the per-payment results.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HsbDcPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.proxy.FileUpload;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 代发工资（300002 交易）：明细写成文件经前置代理上传（每行 指令序号|收方账号|币种|收方户名|金额|用途|），
 * 报文头 file_flag 为 1，报文体给出批次号、付款账户、总金额、笔数和文件名；结果由 200201 交易查询。
 */
public class SalaryPayImpl extends HsbDcPayImpl {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Payer account, currency, name, batch id and purpose all come from this first payment, so
        // the batch is expected to share them; an empty list throws here.
        PaymentInfo first = paymentInfos.get(0);
        StringBuilder file = new StringBuilder();
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            // The sum uses BigDecimal, so nothing is rounded: 12.30 + 7.70 gives 20.00. A null
            // amount throws NullPointerException.
            total = total.add(paymentInfo.getAmount());
            // Each line is sequence|receiver account|currency|receiver name|amount|explanation|
            // followed by CRLF, for example D1|R1|CNY|Receiver|12.30|rent|. A null field is
            // appended as the text null.
            file.append(paymentInfo.getBankDetailSeqId()).append('|')
                    .append(paymentInfo.getIncomeAccNo()).append('|')
                    .append(paymentInfo.getCurrency()).append('|')
                    .append(paymentInfo.getIncomeAccName()).append('|')
                    .append(paymentInfo.getAmount().toPlainString()).append('|')
                    .append(paymentInfo.getExplanation()).append("|\r\n");
        }
        String fileName = first.getBankBatchSeqId() + ".txt";
        // The upload runs before the message is built. When doBiz returns false, a service
        // exception stops the batch, so no 300002 request names a file that was not placed.
        if (!new FileUpload(file.toString()).doBiz(fileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发工资明细文件上传失败。", "SalaryPayImpl_0", "ebg-aqap-banks-hsb-dc"));
        }
        // The third argument is what appears as file_flag 1 in the sent header, marking that the
        // detail lies in a file.
        Element root = HSB_DC_Packer.buildHead(getBizCode(), first.getBankBatchSeqId(), "1");
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "batch_no", first.getBankBatchSeqId());
        JDomUtils.addChild(body, "pay_acno", first.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", first.getCurrency());
        JDomUtils.addChild(body, "pay_acname", first.getAccName());
        // toPlainString keeps the total out of exponent notation, so 20.00 is sent as 20.00.
        JDomUtils.addChild(body, "amt", total.toPlainString());
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(body, "purpose", first.getExplanation());
        JDomUtils.addChild(body, "file_name", fileName);
        return HSB_DC_Packer.buildCommonMsg(root);
    }

    @Override
    public String getBizCode() {
        return "300002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资 (300002交易)", "SalaryPayImpl_1", "ebg-aqap-banks-hsb-dc");
    }
}
