/*
 * Submits a salary batch to the bank as one request plus an uploaded detail file. pack fills a
 * 300002 request with the batch's payer, project number, total and count, numbers each payment 1
 * to n, and uploads one pipe-separated line per payment before returning the message. parse stores
 * the bank's serial number on each payment for QuerySalaryPayImpl and sets the submit state. match
 * accepts only pay_for_salary payments that UseConvertor.isSalary approves.
 */
package kd.ebg.aqap.banks.bod.cmp.service.payment.salary;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.BankBussinessConfig;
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
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryPayImpl extends AbstractPayImpl implements IPay {
    /**
     * The column order acno, acname, amt, postscript must match the order in which the loop in
     * pack writes each payment's fields.
     */
    private static final String FILE_HEDAER = "acno|acname|amt|postscript|";

    public int getBatchSize() {
        return 2000;
    }

    /**
     * Final outcomes for batches sent here are fetched by QuerySalaryPayImpl.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QuerySalaryPayImpl.class;
    }

    public String pack(BankPayRequest bankPayRequest) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = Packer.createHead("300002", paymentInfos.get(0).getBankBatchSeqId(), true);
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getBankBatchSeqId()); // 批次号
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());// 付款人帐号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());
        JDomUtils.addChild(body, "as_flag", "0"); // 帐里拆串标志

        // The project number is looked up by the request account. When it is empty, pack throws
        // before any file is uploaded or message built.
        String projectNo = BankBussinessConfig.getProjectNo(bankPayRequest.getAcnt().getAccNo());

        if (StringUtils.isEmpty(projectNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("项目编号信息必填，请在“查询与支付>银企账户>附加属性”内配置“项目编码”，再提交付款单据。", "SalaryPayImpl_1", "ebg-aqap-banks-bod-cmp", new Object[0]));
        }
        JDomUtils.addChild(body, "projno", projectNo); // 项目编号
        // The total comes from the first payment's getTotalAmount, while the count is the number
        // of payments in this request.
        JDomUtils.addChild(body, "amt", String.valueOf(paymentInfos.get(0).getTotalAmount()));
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation()); // 用途
        JDomUtils.addChild(body, "postscript", paymentInfos.get(0).getExplanation()); // 信息附言
        JDomUtils.addChild(body, "tranfg", "1"); // 直接付款标志
        // The same name goes into the body and into the upload, which is how the bank links the
        // file to this request.
        String fileName = "salary_pay_" + paymentInfos.get(0).getBankBatchSeqId() + ".txt";
        JDomUtils.addChild(body, "file_name", fileName); // 实际上传文件名
        StringBuilder fileTextBuffer = new StringBuilder();
        fileTextBuffer.append(FILE_HEDAER);
        fileTextBuffer.append("\r\n");
        // 报文体（文件内容）
        for (int i = 0; i < paymentInfos.size(); i++) {
            // Reference IDs are reset to the list position plus one, so the third payment gets
            // "3".
            paymentInfos.get(i).setBankRefID(i + 1 + ""); //让BankRefID对每笔交易从1开始增长
            fileTextBuffer.append(paymentInfos.get(i).getIncomeAccNo()).append('|');
            fileTextBuffer.append(paymentInfos.get(i).getIncomeAccName()).append('|');
            fileTextBuffer.append(paymentInfos.get(i).getAmount()).append('|');
            fileTextBuffer.append(paymentInfos.get(i).getExplanation()).append('|');
            fileTextBuffer.append("\r\n");
        }

        String encoding = RequestContextUtils.getCharset();
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        // 上传付款明细文件
        ProxyUpload proxyUpload = new ProxyUpload(fileTextBuffer.toString());

        // The upload happens inside pack, before the message is sent. A failed upload throws, so
        // no request goes out without its file.
        if (!proxyUpload.doBiz(fileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("上传文件请求失败。", "SalaryPayImpl_2", "ebg-aqap-banks-bod-cmp", new Object[0]));
        }
        return Packer.buildCommonMsg(xmlMessage);
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = Parser.parserHead(root);
        //序列号
        Element head = root.getChild("head");
        // A missing serial number is stored as "", and QuerySalaryPayImpl.pack sends whatever was
        // stored.
        String serialNo = head.getChildText("serial_no");
        if (StringUtils.isEmpty(serialNo)) {
            serialNo = "";
        }
        PaymentInfoSysFiled.set(paymentInfos, "serial_no", serialNo);
        // Head code "0" only means accepted, so payments become SUBMITED; any other code leaves
        // them UNKNOWN rather than failed, with the bank's code and message kept.
        if ("0".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "300002";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPayImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Payments of any other sub-business type are never handled by this class.
        if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            return UseConvertor.isSalary(paymentInfo);
        }
        return false;
    }

    @Override
    public String recv(InputStream inputStream) {
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

}
