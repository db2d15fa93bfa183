/*
 * Builds and reads the bank's STCM1001 message for a single company payment. Because getBatchSize
 * is 1, the framework hands pack a request holding one payment. pack writes the payer, payee and
 * amount under the common packet head, signs the body and appends the signature. parse reads the
 * bank's reply and stores the bank's request number and trade date on the payment, so
 * CompanyQueryPayImpl can later ask for its status. It then maps the reported state to submitted,
 * failed or unknown. Final success is only ever set by the query class.
 */
package kd.ebg.aqap.banks.cdb.dc.services.payment.company;

import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.dc.utils.BankStatusCode;
import kd.ebg.aqap.banks.cdb.dc.utils.CommonUtils;
import kd.ebg.aqap.banks.cdb.dc.utils.SignUtils;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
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
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 对公支付实现
 *
 */
public class CompanyPaymentImpl extends AbstractPayImpl implements IPay {
    /**
     * One payment per request, which lets pack and parse read only the first entry of the list.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * Status queries for payments sent here go through CompanyQueryPayImpl, which depends on the
     * req_no and tr_acdt that parse saves on each payment.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "developer";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("支付", "CompanyPaymentImpl_0", "ebg-aqap-banks-cdb-dc");
    }

    /**
     * Chosen only when BankBusinessConfig.isPaymetByAuthorized() returns false; the payment passed
     * in is not inspected at all.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return !BankBusinessConfig.isPaymetByAuthorized();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Requests go as plain text to the URL TCommon returns for "unsign".
        factory.setUri(TCommon.getHttpUrl("unsign"));
        factory.setHttpHeader("Content-Type", "text/plain");
        factory.setHttpHeader("Accept-Charset", "utf-8");
    }

    @Override
    public String pack(BankPayRequest request) {
        // Only index 0 is packed; with a batch size of 1 the list holds one payment, and an empty
        // list would throw IndexOutOfBoundsException.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        //批量只发一笔
        PaymentInfo info = paymentInfos.get(0);

        String trCode = "STCM1001";
        Element Packet = TCommon.createCommonHead(trCode);
        Element Data = Packet.getChild("Data");
        Element Req = JDomUtils.addChild(Data, "Req");
        JDomUtils.addChild(Req, "pay_acno", info.getAccNo()); //付款账号
        JDomUtils.addChild(Req, "pay_cur_code", info.getCurrency()); //币种
        JDomUtils.addChild(Req, "pay_acname", info.getAccName()); //账户名称
        // as_flag is fixed at "0", so the two asset fields below are always sent empty.
        JDomUtils.addChild(Req, "as_flag", "0"); //资产转换标志
        JDomUtils.addChild(Req, "as_acno", "");// 资产账号(资产转换标志为 1 时使用)
        JDomUtils.addChild(Req, "as_acname", "");// 资产账户名称(资产转换标志为 1 时使用)
        // Same-bank payments send "0" and cross-bank payments send "1"; the urgency flag below
        // uses the opposite pairing, with "1" for urgent.
        JDomUtils.addChild(Req, "bank_flag", info.is2SameBank() ? "0" : "1"); //跨行标志
        JDomUtils.addChild(Req, "area_flag", "");//异地标志
        JDomUtils.addChild(Req, "urgency_flag", info.is2Urgent() ? "1" : "0"); //急缓标志
        JDomUtils.addChild(Req, "rcv_acno", info.getIncomeAccNo());//收款账号
        // The payee currency is copied from the payer's currency, so both currency fields always
        // match.
        JDomUtils.addChild(Req, "rcv_cur_code", info.getCurrency());//收款币种
        JDomUtils.addChild(Req, "rcv_acname", info.getIncomeAccName());//收款账户名称
        JDomUtils.addChild(Req, "rcv_bank_no", info.getIncomeCnaps());//收款行号
        JDomUtils.addChild(Req, "rcv_bank_name", info.getIncomeBankName());//收款行名称
        JDomUtils.addChild(Req, "mobiles", "");//手机号
        JDomUtils.addChild(Req, "saverecvinfo_flag", "1");//保存收款人信息标志
        // The amount is cut rather than rounded to two decimals and written without an exponent,
        // so 1234.567 becomes "1234.56".
        String amount = info.getAmount().setScale(2, RoundingMode.DOWN).toPlainString();
        JDomUtils.addChild(Req, "amt", amount); //交易金额
        JDomUtils.addChild(Req, "booking_flag", "0"); //预约交易标志
        JDomUtils.addChild(Req, "booking_date", "");//预约日期
        JDomUtils.addChild(Req, "booking_time", "");//预约时间
        JDomUtils.addChild(Req, "purpose", info.getUseCn());//用途
        JDomUtils.addChild(Req, "postscript", info.getExplanation());//附言

        String encoding = RequestContextUtils.getCharset();
        // The body is serialized and signed before the Signature element is added, so the signed
        // text covers only the head and Data. Adding Signature first would change the text that
        // gets signed.
        String PacketMsg = JDomUtils.root2String(Packet, encoding);
        String signResMsg = SignUtils.sign(PacketMsg);
        Element Signature = JDomUtils.addChild(Packet, "Signature");
        JDomUtils.addChild(Signature, "DN", signResMsg);

        // The packet is serialized a second time so the sent message includes the DN signature,
        // and the result is then passed through CommonUtils.xmlToStrTrim.
        String xmlMsg = JDomUtils.root2String(Packet, encoding);
        xmlMsg = CommonUtils.xmlToStrTrim(xmlMsg);
        return xmlMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        //批量只发一笔
        PaymentInfo info = paymentInfos.get(0);

        String encoding = RequestContextUtils.getCharset();
        Element Packet = JDomUtils.string2Root(responseStr, encoding);
        Element Data = Packet.getChild("Data");
        Element Pub = Data.getChild("Pub");
        Element Res = Data.getChild("Res");
        BankResponse response = TCommon.parseBankResponse(Pub);

        // req_no and tr_acdt are stored on the payment before the response code is checked, so the
        // status query gets them even when the reply is not a success.
        String req_no = Res.getChildTextTrim("req_no");//银企交易流水号
        String tr_acdt = Res.getChildTextTrim("tr_acdt");//交易日期
        PaymentInfoSysFiled.set(info, "req_no", req_no);
        PaymentInfoSysFiled.set(info, "tr_acdt", tr_acdt);

        // Either "0000" or "000000" counts as an accepted reply, and jnl_stat is read only in that
        // case.
        if ("0000".equals(response.getResponseCode()) || "000000".equals(response.getResponseCode())) {
            String result = Res.getChildTextTrim("jnl_stat");//交易状态
            // None of these states is treated as final here; even "9" is recorded as SUBMITED,
            // which leaves success to the query class.
            if ("0".equals(result) || "2".equals(result) || "3".equals(result)
                    || "4".equals(result) || "5".equals(result) || "9".equals(result) || "A".equals(result) || "C".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "CompanyPaymentImpl_1", "ebg-aqap-banks-cdb-dc"), result, response.getResponseMessage());
            } else if ("1".equals(result) || "6".equals(result) || "7".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "CompanyPaymentImpl_2", "ebg-aqap-banks-cdb-dc"), result, response.getResponseMessage());
            }else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "CompanyPaymentImpl_3", "ebg-aqap-banks-cdb-dc"), result, response.getResponseMessage());
            }
        } else {
            // A rejected reply is never marked failed. The code's text is looked up in
            // BankStatusCode, and the bank's own message is used when the map has no entry for
            // that code.
            String errorMsg = BankStatusCode.bankStatusCodeMap.get(response.getResponseCode());
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = response.getResponseMessage();
            }
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "CompanyPaymentImpl_3", "ebg-aqap-banks-cdb-dc"), response.getResponseCode(), errorMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
