/*
 * Reads the per-payment results of a payroll batch with a single 200201 request keyed by the first
 * payment's batch id and submit date. parse first marks every payment UNKNOWN. It continues only
 * when the header succeeds and the body gives record and field counts. It then walks the flat
 * serial_record list row by row, finds each payment by its detail sequence id through
 * EBGBusinessUtils.selectPaymentInfo and lets HSB_DC_Parser set its state. Payments the bank does
 * not list keep UNKNOWN.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HsbDcQueryPayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import java.time.format.DateTimeFormatter;

import org.jdom2.Element;

/**
 * 代发工资明细查询（200201 交易），按批次号和提交日期；serial_record 首行为字段名，
 * 每条记录 指令序号|收方账号|收方户名|金额|交易状态|错误信息|，按指令序号对应付款。
 */
public class SalaryQueryPayImpl extends HsbDcQueryPayImpl {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest request) {
        // All payments of the batch share the batch id, so the first one stands for the whole
        // request.
        PaymentInfo first = request.getPaymentInfos().get(0);
        Element root = HSB_DC_Packer.buildHead(getBizCode());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "batch_no", first.getBankBatchSeqId());
        JDomUtils.addChild(body, "tr_acdt", first.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE));
        return HSB_DC_Packer.buildCommonMsg(root);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = HSB_DC_Parser.parseRoot(responseStr);
        BankResponse response = HSB_DC_Parser.parseResponeCode(root);
        String unknown = ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_0", "ebg-aqap-banks-hsb-dc");
        // 查询本身失败、或银行未返回的付款，结果未知
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, unknown, response.getResponseCode(), response.getResponseMessage());
        if (!HSB_DC_Parser.isSuccess(response)) {
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("body");
        String recordNum = body.getChildTextTrim("record_num");
        String fieldNum = body.getChildTextTrim("field_num");
        // A reply without record_num or field_num leaves every payment UNKNOWN; a non-numeric
        // value would make parseInt throw.
        if (StringUtils.isEmpty(recordNum) || StringUtils.isEmpty(fieldNum)) {
            return new EBBankPayResponse(paymentInfos);
        }
        int records = Integer.parseInt(recordNum);
        int fields = Integer.parseInt(fieldNum);
        // serial_record is one flat list of values, read as rows of fields values each, with row 0
        // holding the field names.
        String[] values = StringUtils.split(body.getChildTextTrim("serial_record"), "|");
        // Starting at 1 skips the name row. With fields = 6, record 1 has its sequence id at index
        // 6, its status at 10 and its error text at 11; record 2 uses 12, 16 and 17.
        for (int i = 1; i <= records; i++) {
            // Records are matched by sequence id, not position, so the bank may list them in any
            // order. A sequence id outside this batch yields null and is skipped.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, values[fields * i].trim());
            if (paymentInfo != null) {
                // Offsets 4 and 5 within each row are the status and the error text, following the
                // layout in the class comment.
                HSB_DC_Parser.setPaymentState(paymentInfo, values[fields * i + 4].trim(), values[fields * i + 5].trim());
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getBizCode() {
        return "200201";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资明细查询 (200201交易)", "SalaryQueryPayImpl_1", "ebg-aqap-banks-hsb-dc");
    }
}
