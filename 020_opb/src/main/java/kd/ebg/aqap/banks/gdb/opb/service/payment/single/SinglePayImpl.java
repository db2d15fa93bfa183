/*
 * Sends one transfer to the bank and records whether the bank accepted it for processing. doBiz
 * runs pack, SendUtil.send under trade code "0021", and parse in that order. pack fills a shared
 * header from Packer and a body built from the first PaymentInfo. parse only ever sets SUBMITED or
 * UNKNOWN, and defaultQueryClass points to QuerySinglePayImpl, which later settles the final
 * state. The entBizDt and entBizId sent here are the values that query uses to find the transfer.
 */
package kd.ebg.aqap.banks.gdb.opb.service.payment.single;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.BankBusinessConfig;
import kd.ebg.aqap.banks.gdb.opb.util.Packer;
import kd.ebg.aqap.banks.gdb.opb.util.Parser;
import kd.ebg.aqap.banks.gdb.opb.util.SendUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class SinglePayImpl extends AbstractPayImpl implements IPay {
    @Override
    public EBBankPayResponse doBiz(BankPayRequest rqst) {
        // Exceptions from pack, such as the empty-summary check, are wrapped again as service
        // exceptions here.
        try {
            String rqstStr = pack(rqst);
            String rspStr = SendUtil.send(getBizCode(), rqstStr);
            return parse(rqst, rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    @Override
    public int getBatchSize() {
        // Only index 0 is packed, so each request carries a single payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Transfers accepted here end as SUBMITED, and this class is the one named to query their
        // later outcome.
        return QuerySinglePayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Header", Packer.createHeader(getBizCode()));
        JSONObject body = new JSONObject();
        jsonObject.put("Body", body);
        body.put("tradeTypeNo", "AC0ZA001");//交易种类代码,默认AC0ZA001
        // The packing date is today's date. QuerySinglePayImpl later sends the date of the submit
        // success time as oriEntBizDt.
        body.put("entBizDt", LocalDateUtil.formatDate(LocalDate.now()));//打包日期,客户提供
        body.put("entBizId", paymentInfo.getBankBatchSeqID());//打包流水号,客户提供
        body.put("payerAcctNo", paymentInfo.getAccNo());
        body.put("payerAcctName", paymentInfo.getAccName());
        body.put("payeeAcctNo", paymentInfo.getIncomeAccNo());
        body.put("payeeAcctName", paymentInfo.getIncomeAccName());
        /*payeeBkFlag:1.收款方银行标志(B—本行 T—他行;本类型：B–本行,若T-他行，开户行号字段必输)*/
        body.put("payeeBkFlag", paymentInfo.is2SameBank() ? "B" : "T");
        /*amount:2.交易金额(数字类型、不包含分隔符,最小单位到分, 转账金额)*/
        body.put("amount", paymentInfo.getAmount().toString());
        /*payeeBkName:3.收款人开户行名称(若收款方银行标志=T,必输)*/
        if (!paymentInfo.is2SameBank()) {
            // The bank name is only added for a payee at another bank, which ties it to the "T"
            // flag set above.
            body.put("payeeBkName", paymentInfo.getIncomeBankName());
        }
        // The check runs after most of the body is built, but throwing here stops the whole
        // request before anything is sent.
        if (StringUtils.isEmpty(paymentInfo.getExplanation())) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("付款摘要不能为空。", "SinglePayImpl_0", "ebg-aqap-banks-gdb-opb"));
        }
        String remark = "";
        // The remark stays empty unless the bank configuration turns on the KD flag. When it is
        // on, PaymentUtil first sets the flag id from the detail sequence id, and that id, passed
        // through BizNoUtil.cont with an empty suffix, becomes the remark.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            remark = BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), "");
        }
        /*remark:9.发送方交易附言,可能是业务凭证号码 可以输为空,只能输入大小写字母、数字、中文、下划线、减号、圆括号*/
        body.put("remark", remark);
        /*postscript:10.摘要,最长64个中/英文字符,可以为空,只能输入大小写字母、数字、中文、下划线、减号、圆括号*/
        body.put("postscript", PaymentUtil
                .substringChinese(false, paymentInfo.getExplanation(), 64, RequestContextUtils.getCharset()));
        // addWord is sent only for payments to individuals. The code comes from UseKeyWordService,
        // keyed by customer id, Chinese use text, this trade code, the payment's own use code and
        // the "GDB_OPB" bank key.
        if (paymentInfo.is2Individual()) {
            String useCode = UseKeyWordService.getUseByKey(paymentInfo.getCustomID(), paymentInfo.getUseCN(), getBizCode(),
                    paymentInfo.getUseCode(), "GDB_OPB");
            /*addWord:11.用途*/
            body.put("addWord", useCode);
        }
        return jsonObject.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        JSONObject jsonObject = JSONObject.parseObject(rspStr);
        BankResponse response = Parser.parseHeader(jsonObject.getJSONObject("Header"));
        // A header code other than "000000" gives UNKNOWN rather than FAIL, because it is not
        // clear whether the transfer went through; QuerySinglePayImpl can then resolve it.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN, "",
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        JSONObject body = jsonObject.getJSONObject("Body");
        body.getString("bizSts");
        String sysRetCode = body.getString("bizRetCode");
        String sysRetInfo = body.getString("bizRetInfo");
        // the submit result is decided by bizRetCode only, bizSts is not evaluated
        if (!"000000".equals(sysRetCode)) {
            // Any bizRetCode except "000000" leaves the payment UNKNOWN; "000000" marks it
            // SUBMITED, pending a later query.
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN, "", sysRetCode,
                    sysRetInfo);
        } else {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUBMITED, "", sysRetCode,
                    sysRetInfo);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        // This code goes into the header tradeCode and is also the key SendUtil.send receives.
        return "0021";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账", "SinglePayImpl_1", "ebg-aqap-banks-gdb-opb");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments whose sub business type is exactly "pay" are routed to this
        // implementation.
        return "pay".equals(paymentInfo.getSubBizType());
    }
}
