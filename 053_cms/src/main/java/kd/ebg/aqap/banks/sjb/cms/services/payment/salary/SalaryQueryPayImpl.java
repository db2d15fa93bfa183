/*
 * Queries the outcome of a salary batch and writes a state onto each payment of the request. parse
 * first marks every payment UNKNOWN, carrying the bank's head code and message. Only when the head
 * code is 0_0000 and record_num is present does it read records, either from the bank file named
 * in the body or from the inline serial_record text. Each record is matched to a payment by payee
 * account and amount, and the matched payment takes the record's status and error text through
 * PaymentParser.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.salary;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.detail.RespFileUtils;
import kd.ebg.aqap.banks.sjb.cms.services.payment.PaymentParser;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * 代发工资明细查询（200201 交易）：记录在 serial_record 或银行文件中（file_flag 为 1），首条为字段名，
 * 每条 收方账号|收方户名|金额|交易状态|错误信息|；代发文件没有明细序号，按收方账号和金额对应付款。
 */
public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public String pack(BankPayRequest request) {
        return QueryPayPacker.packQueryPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element ap = PaymentParser.parseRoot(response);
        Element head = ap.getChild(TConstants.XML_head);
        BankResponse bankResponse = TCommon.parseBankResponse(head);
        // 查询失败、或银行未返回的付款，结果未知
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_0", "ebg-aqap-banks-sjb-cms"),
                bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        Element body = ap.getChild(TConstants.XML_body);
        // A failed head or a missing record_num returns here, which leaves every payment UNKNOWN
        // rather than failed.
        if (!"0_0000".equals(bankResponse.getResponseCode()) || StringUtils.isEmpty(body.getChildTextTrim(TConstants.XML_record_num))) {
            return new EBBankPayResponse(paymentInfos);
        }
        // record_num and field_num tell TCommon.parseMFS how to cut the pipe-separated text. A
        // missing or non-numeric field_num makes parseInt throw.
        int recordNum = Integer.parseInt(body.getChildTextTrim(TConstants.XML_record_num));
        int fieldNum = Integer.parseInt(body.getChildTextTrim(TConstants.XML_field_num));
        String content = "1".equals(head.getChildTextTrim(TConstants.XML_file_flag))
                ? new RespFileUtils().getRspFileData(body.getChildTextTrim(TConstants.XML_file_name))
                : body.getChildTextTrim(TConstants.XML_serial_record);
        for (String[] record : TCommon.parseMFS(content, recordNum, fieldNum)) {
            // Column 0 is the payee account, column 2 the amount, column 3 the status and column 4
            // the error text; the payee name in column 1 is not compared. For example, the row
            // R2|Worker|0.20|7|account closed| selects the payment to R2 of 0.20.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, record[0].trim(), new BigDecimal(record[2].trim()));
            // A record that matches no payment is skipped. A payment that no record matches keeps
            // the UNKNOWN set above.
            if (paymentInfo != null) {
                PaymentParser.setPaymentState(paymentInfo, record[3].trim(), record[4].trim());
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream) {
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_SalaryDetail;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资明细查询", "SalaryQueryPayImpl_1", "ebg-aqap-banks-sjb-cms");
    }
}
