/*
 * Asks the bank for the result file of a salary batch and sets each payment's state from it. pack
 * reads the "FileJnINo" that SalaryPaymImpl.parse stored on the first payment and checks it with
 * ZZB_Packer.checkSynNo. It then stores a query URL path in "zzbQueryUri" for configFactory and
 * returns the body from ZZB_Parser. parse waits five seconds, gets the returned file name,
 * downloads the file through ProxyDownload and matches each detail line to a payment.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.salary;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ProxyDownload;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 2000;
    }

    @Override
    public String getDeveloper() {
        return "Devon";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return null;
    }


    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        String fileJnINo = PaymentInfoSysFiled.get(paymentInfo, "FileJnINo");
        ZZB_Packer.checkSynNo(fileJnINo);
        // The request's batch sequence id is passed as the file name, and the stored journal
        // number is passed as the client path id.
        String fileName = request.getBankBatchSeqID();
        String uploadHead = ZZB_Parser.getUploadFilePackHead("AgentSalaryDetailQueryB2E", fileName, fileJnINo);
        // configFactory reads this key, so pack must run first.
        RequestContextUtils.setRunningParam("zzbQueryUri", uploadHead);
        String resp = "";
        try {
            resp = ZZB_Parser.getUploadFilePackString(paymentInfo);

        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("向银行前置机发起下载文件请求异常，%s。", "SalaryQueryPayImpl_7", "ebg-aqap-banks-zzb-dc"), e.getMessage()), e);
        }
        return resp;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String resp) {
        try {
            // The wait always runs; if the thread is interrupted, parse carries on at once.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            //NOSONAR
        }
        String returnFileName = ZZB_Parser.getFileName(resp);
        String rspStr;
        try {
            ProxyDownload dcfileUtils = new ProxyDownload();
            rspStr = dcfileUtils.doBiz(returnFileName);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("向金蝶前置机代理程序下载文件发生异常。%s。", "SalaryQueryPayImpl_8", "ebg-aqap-banks-zzb-dc"), e.getMessage()), e);
        }
        String[] lineStrings = rspStr.split("\n");
        for (int i = 1; i < lineStrings.length; i++) {
            String[] tempStrings = lineStrings[i].split("\\|");
            String returnCode = tempStrings[4];
            // An empty amount aborts the whole parse; a non-numeric one makes the BigDecimal
            // constructor throw.
            if (StringUtils.isEmpty(tempStrings[3])) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文格式错误，金额为空。", "SalaryQueryPayImpl_2", "ebg-aqap-banks-zzb-dc"));
            }
            // A payment is found by field 1 together with the amount in field 3. Lines with no
            // match are skipped, and payments that no line matches keep their state.
            PaymentInfo payment = EBGBusinessUtils.selectPaymentInfo(request.getPaymentInfos(), tempStrings[1], new BigDecimal(tempStrings[3]));
            if (payment != null) {
                // Codes are compared ignoring case: OK gives success, FL failure, UC or BH still
                // in progress, and anything else unknown.
                if ("OK".equalsIgnoreCase(returnCode)) {
                    EBGBusinessUtils.setPaymentState(payment, PaymentState.SUCCESS, "", returnCode, ResManager.loadKDString("交易成功", "SalaryQueryPayImpl_3", "ebg-aqap-banks-zzb-dc"));
                } else if ("FL".equalsIgnoreCase(returnCode)) {
                    EBGBusinessUtils.setPaymentState(payment, PaymentState.FAIL, "", returnCode, ResManager.loadKDString("银行返回交易失败。", "SalaryQueryPayImpl_4", "ebg-aqap-banks-zzb-dc"));
                } else if ("UC".equalsIgnoreCase(returnCode) || "BH".equalsIgnoreCase(returnCode) ) {
                    EBGBusinessUtils.setPaymentState(payment, PaymentState.SUBMITED, "", returnCode, ResManager.loadKDString("银行处理中", "SalaryQueryPayImpl_5", "ebg-aqap-banks-zzb-dc"));
                } else {
                    EBGBusinessUtils.setPaymentState(payment, PaymentState.UNKNOWN, "", returnCode, ResManager.loadKDString("银行返回状态未明。", "SalaryQueryPayImpl_6", "ebg-aqap-banks-zzb-dc"));
                }
            }
        }
        // The full request list is returned, including payments no line matched.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI comes from the value pack stored.
        factory.setUri(RequestContextUtils.getRunningParam("zzbQueryUri"));
    }

}
