/*
 * Sends a salary batch to the bank as an uploaded text file and turns the bank's reply into
 * payment states. pack writes a count-and-total header plus one pipe-separated line per payment,
 * uploads it through ZZB_DCFileUtils, then returns an XML "uploadFile" message. pack also stores a
 * URL path in the running parameter "zzbUri", which configFactory later reads, so pack must run
 * before configFactory. parse maps the reply head code to one state for the whole batch and saves
 * the bank's McJnlno on the first payment as "FileJnINo" for SalaryQueryPayImpl.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_DCFileUtils;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryPaymImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 2000;
    }

    /**
     * Batches sent here are followed up by SalaryQueryPayImpl, which needs the "FileJnINo" that
     * parse stores.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "Devon";
    }

    @Override
    public String getBizCode() {
        return "B2EAgentPayeeSalary";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPaymImpl_0", "ebg-aqap-banks-zzb-dc");
    }

    /**
     * The literal is the receiver, so a null sub business type just gives false.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The batch sequence id of the first payment names the file, so an empty payment list
        // fails here with an IndexOutOfBoundsException.
        String fileName = paymentInfos.get(0).getBankBatchSeqId() + ".txt";
        String fileContent = packUploadFileContentStr(paymentInfos);
        String resp = "";
        try {
            ZZB_DCFileUtils utils = new ZZB_DCFileUtils();
            // The file must reach the proxy before the bank is asked to take it; any upload error
            // aborts pack as a service exception.
            utils.uploadFile(fileName, fileContent);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("向金蝶前置机代理程序上传文件发生异常。", "SalaryPaymImpl_1", "ebg-aqap-banks-zzb-dc"), e);
        }
        // The same batch sequence id is used both as the client path id in the URL and as the
        // batch id in the XML head.
        String uploadHead = getUploadFilePackHead("B2EAgentPayeeSalary", fileName, paymentInfos.get(0).getBankBatchSeqId());
        String bankReturnFileName = null;
        try {
            String trnCode = "B2EAgentPayeeSalary|" + paymentInfos.get(0).getBankBatchSeqId() + "|" + RequestContextUtils.getBankParameterValue("contractNo");
            // configFactory reads this value to set the connection URI, so the bank request goes
            // to the uploadFile.do path built above.
            RequestContextUtils.setRunningParam("zzbUri", uploadHead);
            // The XML message built here is what pack returns as the request body.
            resp = getUploadBody(paymentInfos.get(0).getBankBatchSeqId(), fileName);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("向银行前置机发起上传文件请求异常。", "SalaryPaymImpl_2", "ebg-aqap-banks-zzb-dc"), e);
        }
        return resp;
    }

    /**
     * Builds a "Message" root holding the head from ZZB_Packer.buildHead with transaction
     * "uploadFile", then a Body naming the file and repeating the transaction code, serialized in
     * the request charset.
     */
    protected String getUploadBody(String batchID, String filename) {
        Element ebank_root = new Element("Message");
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead("uploadFile", batchID));
        Element body = new Element("Body");
        JDomUtils.addChild(body, "filename", filename);
        JDomUtils.addChild(body, "transcode", "uploadFile");
        JDomUtils.addChild(ebank_root, body);
        String encoding = RequestContextUtils.getCharset();
        String rqstStr = JDomUtils.root2String(ebank_root, encoding);
        return rqstStr;
    }

    /**
     * Sums every amount first because the header needs the total; two payments of 100.00 and 50.50
     * give the header "2|150.50". A null amount throws in add.
     */
    private String packUploadFileContentStr(List<PaymentInfo> paymentInfos) {
        int count = paymentInfos.size();
        BigDecimal sumAmount = BigDecimal.valueOf(0);
        for (int i = 0; i < count; i++) {
            BigDecimal amount = paymentInfos.get(i).getAmount();
            sumAmount = sumAmount.add(amount);
        }
        StringBuilder spitBuffer = new StringBuilder();
        spitBuffer.append(count).append("|").append(sumAmount.toString()).append("\n");
        for (int i = 0; i < count; i++) {
            // Sequence numbers start at 1, so the lines read "1|name|account|100.00", then
            // "2|name|account|50.50".
            spitBuffer.append(i + 1).append("|");
            spitBuffer.append(paymentInfos.get(i).getIncomeAccName()).append("|");
            spitBuffer.append(paymentInfos.get(i).getIncomeAccNo()).append("|");
            spitBuffer.append(paymentInfos.get(i).getAmount());
            spitBuffer.append("\n");
        }
        return spitBuffer.toString();
    }

    /**
     * Builds a path with query string, not a full URL; the transCode value joins the code, client
     * path id and contract number with pipes, for example "B2EAgentPayeeSalary|<batch
     * id>|<contract>". SIGDATA is fixed at 1 and delete at 0.
     */
    protected String getUploadFilePackHead(String transcode, String fileName, String clientPathID) {
        StringBuilder sb = new StringBuilder();
        sb.append("/eb2e/uploadFile.do?userPassword=");
        sb.append(RequestContextUtils.getBankParameterValue("userPassword"));
        sb.append("&SIGDATA=1");
        sb.append("&fileName=");
        sb.append(fileName);
        sb.append("&delete=0");
        sb.append("&transCode=");
        sb.append(transcode);
        sb.append('|');
        sb.append(clientPathID);
        sb.append('|');
        sb.append(RequestContextUtils.getBankParameterValue("contractNo"));
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The reply is parsed in the same charset used for the request, and ZZB_Parser reads the
        // common head to get the response code.
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element head = bank_root.getChild("Head");
        bank_root.getChild("Body");
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Success alone is not enough: the batch counts as submitted only when the head also
        // carries McJnlno, since the status query cannot run without it.
        if ("000000".equals(bankStatus)) {
            //服务器交易成功
            String fileJnINo = head.getChildText("McJnlno");
            if (StringUtils.isEmpty(fileJnINo)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SalaryPaymImpl_3", "ebg-aqap-banks-zzb-dc"), "", "");
            } else {
                // Only the first payment holds the journal number; SalaryQueryPayImpl reads it
                // from the first payment as well.
                PaymentInfoSysFiled.set(paymentInfo, "FileJnINo", fileJnINo);
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryPaymImpl_4", "ebg-aqap-banks-zzb-dc"),
                        bankStatus, headRsp.getResponseMessage());
            }
        } else if ("999999".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "SalaryPaymImpl_5", "ebg-aqap-banks-zzb-dc"), bankStatus, headRsp.getResponseMessage());
        } else if ("validation.errormsg".equals(bankStatus)) {
            // A timeout reported as a validation error is treated as still in progress, so a later
            // status query decides the result; other validation errors leave the batch unknown.
            if (ZZB_Parser.isTimeOut(headRsp)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryPaymImpl_4", "ebg-aqap-banks-zzb-dc"),
                        bankStatus, headRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SalaryPaymImpl_3", "ebg-aqap-banks-zzb-dc"), bankStatus, headRsp.getResponseMessage());
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SalaryPaymImpl_3", "ebg-aqap-banks-zzb-dc"), bankStatus, headRsp.getResponseMessage());
        }
        // Every payment in the request has received the same state.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(RequestContextUtils.getRunningParam("zzbUri"));
    }

}
