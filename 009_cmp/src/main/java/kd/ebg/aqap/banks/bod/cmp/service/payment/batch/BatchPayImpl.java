/*
 * Submits a same-bank batch transfer, or the non-salary part of pay_for_salary, under business
 * code 300006. pack writes an XML message whose batch fields come from the first payment and whose
 * total is summed in the loop. It also builds a pipe-separated detail file with one CRLF line per
 * payment, uploads that file under a name derived from the package ID, and only then returns the
 * wrapped message. parse stores the response serial number as the bank reference on every payment
 * and sets their state from the response code. BatchQueryPayImpl later uses that reference to
 * fetch per-payment results.
 */
package kd.ebg.aqap.banks.bod.cmp.service.payment.batch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.service.ProxyUpload;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BatchPayImpl extends AbstractPayImpl implements IPay {

    // 批量文件明细头:无换行符
    private final static String BATCHFILEHEDAER =
            "cert_type|"        //  凭证种类
                    + "cert_no|"    //   凭证号码
                    + "rcv_acno|"   //收款人账号
                    + "rcv_cur_code|" // 收款人账户币种
                    + "rcv_acname|" // 收款人账户名称
                    + "rcv_accaddr|"//收款人账户地址
                    + "amt|"        //交易金额
                    + "as_flag|"    // 加急补救标志
                    + "as_acno|"    //收款人补救后账号
                    + "as_acname|"  //收款人补救后户名
                    + "rcv_bank_no|"//收款人开户行号
                    + "rcv_bank_name|"//收款人开户行名
                    + "bank_flag|"
                    + "area_flag|"
                    + "urgency_flag|"
                    + "purpose|"//用途
                    + "postscript|"// 附言
                    + "booking_flag|"
                    + "booking_date|"
                    + "booking_time|"
                    + "mobiles|" // 手机号码
                    + "saverecvinfo_flag|";


    /**
     * Every request built through this factory is sent as form-urlencoded.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        //批量支付设置content-type
        factory.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * At most 500 payments go into one batch request.
     */
    @Override
    public int getBatchSize() {
        return 500;
    }

    /**
     * Results of batches submitted here are read back through BatchQueryPayImpl, which needs the
     * serial number that parse stores on each payment.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return BatchQueryPayImpl.class;
    }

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
        return ResManager.loadKDString("批量对外支付", "BatchPayImpl_0", "ebg-aqap-banks-bod-cmp");
    }

    /**
     * The subtype comparison ignores case. For example, a pay with three same-bank items matches,
     * while a pay with one item or a cross-bank pay does not. A non-salary pay_for_salary matches,
     * and every other subtype returns false.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {

        if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //批量匹配需要同行
            return paymentInfo.getTotalCount() > 1 && paymentInfo.is2SameBank();
        } else if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //代发类业务中非工资的部分
            return !UseConvertor.isSalary(paymentInfo);
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Head and batch fields come from the first payment only, so the list must hold at least
        // one payment. That payment's package ID, payer account, currency, name and explanation
        // stand for the whole batch.
        Element root = Packer.createHead(getBizCode(), paymentInfos.get(0).getPackageId(), true);
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getPackageId());  //批量序列号
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());
        // The amt element is added empty here so it keeps its place before count; it is filled
        // after the loop, once the total is known.
        Element totalAmtElement = JDomUtils.addChild(body, "amt");
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation());
        JDomUtils.addChild(body, "postscript", paymentInfos.get(0).getExplanation());
        // The same file name goes into the XML and is used for the upload, which ties the message
        // to the detail file.
        String fileName = "batch_pay_" + paymentInfos.get(0).getPackageId() + ".txt";
        JDomUtils.addChild(body, "file_name", fileName);

        StringBuilder fileTextBuffer = new StringBuilder();

        // The header line names the fields in order and ends with CRLF, like each record line.
        fileTextBuffer.append(BATCHFILEHEDAER);
        fileTextBuffer.append("\r\n");

        BigDecimal totalAmt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.size(); i++) {
            // The total is summed from the unrounded amounts and truncated only once, after the
            // loop.
            totalAmt = totalAmt.add(paymentInfos.get(i).getAmount());

            //内容拼装
            fileTextBuffer.append('|');
            // The '|' written just before leaves cert_type empty, so the detail sequence ID fills
            // cert_no. BatchQueryPayImpl later matches result records to payments on this value.
            fileTextBuffer.append(paymentInfos.get(i).getBankDetailSeqID()).append('|');//流水号
            fileTextBuffer.append(paymentInfos.get(i).getIncomeAccNo()).append('|');//收款人账号
            fileTextBuffer.append(paymentInfos.get(i).getCurrency()).append('|');//收款人账户币种
            fileTextBuffer.append(paymentInfos.get(i).getIncomeAccName()).append('|');//收款人账户名称
            fileTextBuffer.append(paymentInfos.get(i).getIncomeBankAddress()).append('|');//收款人账户地址
            // Each amount is cut, not rounded, to two decimals; for example, 12.349 is written as
            // 12.34.
            fileTextBuffer.append(paymentInfos.get(i).getAmount().setScale(2, BigDecimal.ROUND_DOWN).toString()).append('|');//交易金额
            fileTextBuffer.append('0').append('|');//加急补救标志
            fileTextBuffer.append('|');//收款人补救后账号
            fileTextBuffer.append('|');//收款人补救后户名
            fileTextBuffer.append(paymentInfos.get(i).getIncomeCnaps()).append('|'); //收款人开户行号
            fileTextBuffer.append(paymentInfos.get(i).getIncomeBankName()).append('|'); //收款人开户行名
            // The bank and city flags are 0 when the payee is at the same bank or in the same city
            // and 1 otherwise; the urgent flag is 1 when the payment is urgent.
            fileTextBuffer.append(paymentInfos.get(i).is2SameBank() ? "0" : "1").append('|'); //是否跨行
            fileTextBuffer.append(paymentInfos.get(i).is2SameCity() ? "0" : "1").append('|');//是否跨地区
            fileTextBuffer.append(paymentInfos.get(i).is2Urgent() ? "1" : "0").append('|');//加急标志
            fileTextBuffer.append(paymentInfos.get(i).getExplanation()).append('|');//用途
            fileTextBuffer.append('|');//附言
            // Booking is always off (0), with empty booking date and time, and the postscript
            // column before it is always left empty.
            fileTextBuffer.append('0').append('|');//预约标志
            fileTextBuffer.append('|');  //预约日期
            fileTextBuffer.append('|');  //预约时间
            fileTextBuffer.append(paymentInfos.get(i).getMobiles()).append('|');//手机号码
            fileTextBuffer.append('|');// 保存收款方信息标志
            fileTextBuffer.append("\r\n");//每笔支付记录尾加回车换行
        }
        // For example, amounts 10.005 and 5.004 sum to 15.009, which is written as 15.00.
        totalAmtElement.setText(totalAmt.setScale(2, BigDecimal.ROUND_DOWN).toString());
        // The XML is serialized in the charset of the current request context.
        String encoding = RequestContextUtils.getCharset();
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        // The detail file is uploaded before the message is returned. A failed upload throws, so
        // no submit message that refers to file_name is sent.
        ProxyUpload proxyUpload = new ProxyUpload(fileTextBuffer.toString());
        if (!proxyUpload.doBiz(fileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("上传文件请求失败。", "", "ebg-aqap-banks-bod-cmp"));
        }
        return Packer.buildCommonMsg(xmlMessage);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        BankResponse rsp = Parser.parserHead(root);
        // serial_no is read from head, and an empty value is stored as an empty string, which
        // BatchQueryPayImpl.pack later rejects by marking the batch UNKNOWN.
        Element head = root.getChild("head");
        String serialNo = head.getChildText("serial_no");
        if (StringUtils.isEmpty(serialNo)) {
            serialNo = "";
        }
        // Every payment in the batch gets the same bank reference, because the head carries a
        // single serial number.
        for (PaymentInfo paymentInfo : paymentInfos) {
            paymentInfo.setBankRefID(serialNo);
        }

        // Response code 0 sets all payments to SUBMITED. Any other code sets UNKNOWN rather than
        // FAIL. Both cases keep the bank's code and message.
        if ("0".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 读取银行响应并解析出报文内容
     */
    @Override
    public String recv(InputStream inputStream) {
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }
}
