/*
 * Builds and parses the single-payment cross-border transfer request DLXPYSUB. pack rejects
 * batches and builds its identifiers from the userprex parameter, today's date and a seven-digit
 * sequence. It stores those identifiers on the payment as pay_tranNo, bankRefID and kdFlagID, then
 * writes the payer, payee and fee fields into one row. parse maps the response status to a payment
 * state: "AAAAAAA" gives SUBMITED, the listed error codes give FAIL, and any other code gives
 * UNKNOWN. Later status checks use CompanyQueryPayImpl.
 */
package kd.ebg.aqap.banks.citic.amh.services.payment.oversea;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citic.amh.BankBusinessConfig;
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
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 *  中信银行企业跨境转账请求（MT101）
 */
public class CompanyImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, matching the size check in pack.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DLXPYSUB";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("海外资金转账请求（MT101）",
                "CompanyImpl_2", "ebg-aqap-banks-citic-amh",
                new Object[]{});
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // get(0) runs before the size check, so an empty list fails here with an index exception
        // rather than the batch message.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(
                    ResManager
                            .loadKDString("海外资金转账请求（MT101）不支持批量。",
                                    "CompanyImpl_3",
                                    "ebg-aqap-banks-citic-amh", new Object[]{}));
        }
        Element root = JDomUtils.createRoot("stream");
        JDomUtils.addChild(root, "action", "DLXPYSUB");
        JDomUtils.addChild(root, "userName", RequestContextUtils.getBankParameterValue("username"));
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // yyyyMMdd feeds the identifiers below, while the tranDate element uses the shorter yyMMdd
        // form.
        String trandate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        String prex=RequestContextUtils.getBankParameterValue("userprex");
        StringBuilder builder=new StringBuilder();
        // Each pack call draws a new sequence, so repacking the same payment produces new
        // identifiers.
        String seq = Sequence.getAutoincrementNumber(7);
        // clientID is prefix + yyyyMMdd + the seven-digit sequence. A prefix of length p gives p +
        // 15 characters.
        builder.append(prex).append(date).append(seq);
        JDomUtils.addChild(root, "clientID", builder.toString());
        JDomUtils.addChild(root, "tranNo", builder.toString());
        // clientID and tranNo share this value, and it is recorded as pay_tranNo on every payment
        // in the list.
        PaymentInfoSysFiled.set(paymentInfos,"pay_tranNo",builder.toString());
        JDomUtils.addChild(root, "version", "1.0.0");
        JDomUtils.addChild(root, "channelFlag", prex);
        String userbic=RequestContextUtils.getBankParameterValue("userbic");
        // repBank is the BIC configured for the paying account, while messBank comes from the
        // userbic parameter.
        JDomUtils.addChild(root, "repBank",BankBusinessConfig.getBicCode(bankPayRequest.getAcnt().getAccNo()));
        JDomUtils.addChild(root, "messBank", userbic);
        StringBuilder builder2=new StringBuilder();
        // ebkNo is yyyyMMdd followed by the sequence, 15 characters. The same value is used as
        // bankRefID, kdFlagID and the row's tranRefNo, which ties the request, the row and the
        // payment together.
        builder2.append(date).append(seq);
        JDomUtils.addChild(root, "ebkNo", builder2.toString());
        paymentInfo.setBankRefID(builder2.toString()); // 银行查询参考号
        paymentInfo.setKdFlagID(builder2.toString());
        JDomUtils.addChild(root, "tranDate", trandate);
        // A fresh random UUID is generated on every pack call.
        JDomUtils.addChild(root, "UUID", UUID.randomUUID().toString());
        Element list=JDomUtils.addChild(root, "list");
        list.setAttribute("name", "userDataList");
        Element row=JDomUtils.addChild(list, "row");
        // row begin
        JDomUtils.addChild(row, "tranRefNo", builder2.toString());
        JDomUtils.addChild(row, "cryType", paymentInfo.getCurrency());
        // JPY is sent without decimals. intValue drops the fraction, so 1234.56 is sent as "1234".
        // Other currencies use toPlainString, which avoids exponent notation, so 1E+3 is sent as
        // "1000".
        if("JPY".equals(paymentInfo.getCurrency())){
            JDomUtils.addChild(row, "tranAmt", paymentInfo.getAmount().intValue()+"");
        }else {
            JDomUtils.addChild(row, "tranAmt", paymentInfo.getAmount().toPlainString());
        }
        JDomUtils.addChild(row, "payerAccNo", paymentInfo.getAccNo());
        JDomUtils.addChild(row, "payerBEI", bankPayRequest.getAcnt().getSwiftCode());
        JDomUtils.addChild(row, "payerName", paymentInfo.getAccName());
        JDomUtils.addChild(row, "payerAddr", paymentInfo.getPayerAddress());
        JDomUtils.addChild(row, "payerOpactBic", "");
        JDomUtils.addChild(row, "payeSttlmCode", "");
        JDomUtils.addChild(row, "payeSttlmId", "");
        JDomUtils.addChild(row, "payeOpactName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(row, "payeOpactAddr", paymentInfo.getIncomeBankAddress());
        JDomUtils.addChild(row, "midlBic", "");
        JDomUtils.addChild(row, "rcvBic", paymentInfo.getIncomeSwiftCode());
        JDomUtils.addChild(row, "rcvAccNo", paymentInfo.getIncomeAccNo());
        // Takes the payee's country value from the payment.
        JDomUtils.addChild(row, "rcvCnCity", paymentInfo.getIncomeCountry()); //收款人所在城市
        JDomUtils.addChild(row, "rcvName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(row, "rcvAddr", "");
        JDomUtils.addChild(row, "remPostscript", paymentInfo.getExplanation());
        String feetype=paymentInfo.getPayerFeeType(); // 收费类型 01我方付费OUR,02对方付费BEN,03共同负担SHA
        // Any fee type other than "01", "02" or "03", including null, leaves out the declareNo
        // element entirely.
        if("02".equals(feetype)) {
            JDomUtils.addChild(row, "declareNo", "BEN");
        }else if("01".equals(feetype)) {
            JDomUtils.addChild(row, "declareNo", "OUR");
        }else if("03".equals(feetype)) {
            JDomUtils.addChild(row, "declareNo", "SHA");
        }

        JDomUtils.addChild(row, "instructionCode", "");
        // end
        String encoding = RequestContextUtils.getCharset();
        String tmpStr = JDomUtils.root2String(root, encoding);
        return tmpStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        String status=root.getChildText("status");
        String statusText=root.getChildText("statusText");
        // "AAAAAAA" means the bank accepted the request but has not finished it, so the payment is
        // only marked as submitted and in progress.
        if("AAAAAAA".equalsIgnoreCase(status)) {
            // “AAAAAAA”=处理成功（不是最终状态）
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "CompanyImpl_4", "ebg-aqap-banks-citic-amh", new Object[]{}), status, statusText);
        }else if("ED11306".equalsIgnoreCase(status)              ||
                "ED11313".equalsIgnoreCase(status)              ||
                "ED11315".equalsIgnoreCase(status)              ||
                "ED11314".equalsIgnoreCase(status)              ||
                "ED11310".equalsIgnoreCase(status)              ||
                "ED11311".equalsIgnoreCase(status)              ||
                "ED02071".equalsIgnoreCase(status)              ||
                "FRNF010".equalsIgnoreCase(status)              ||
                "PAAR000".equalsIgnoreCase(status)              ||
                "PC5R000".equalsIgnoreCase(status)              ||
                "PC5R002".equalsIgnoreCase(status)              ||
                "PC5R003".equalsIgnoreCase(status)              ||
                "PC5R006".equalsIgnoreCase(status)              ||
                "PC5R008".equalsIgnoreCase(status)              ||
                "PC5R010".equalsIgnoreCase(status)              ||
                "PC5R011".equalsIgnoreCase(status)              ||
                "PC5R013".equalsIgnoreCase(status)              ||
                "PC5R019".equalsIgnoreCase(status)              ||
                "PC5R021".equalsIgnoreCase(status)              ||
                "PC5R026".equalsIgnoreCase(status)              ||
                "PC5R027".equalsIgnoreCase(status)              ||
                "PC5R028".equalsIgnoreCase(status)              ||
                "PC5R029".equalsIgnoreCase(status)              ||
                "PC5R030".equalsIgnoreCase(status)              ||
                "PC5R036".equalsIgnoreCase(status)              ||
                "PC5R037".equalsIgnoreCase(status)              ||
                "ED04500".equalsIgnoreCase(status)              ||
                "ED00066".equalsIgnoreCase(status)              ||
                "TB00040".equalsIgnoreCase(status))
        {
            // Only this fixed set of status codes, compared without regard to case, marks the
            // payment as failed. The message argument is empty and the bank's code and text are
            // passed along.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,"", status, statusText);
        } else {
            // Any other status, including a missing one, becomes UNKNOWN, leaving the outcome open
            // rather than failing the payment.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,"", status, statusText);
        }
        // Returns the same payment list whose states were just set.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

}
