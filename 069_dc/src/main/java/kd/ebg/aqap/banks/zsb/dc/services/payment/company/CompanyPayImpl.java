/*
 * Builds and reads the bank's 300001 corporate transfer message, one payment at a time. pack turns
 * the single PaymentInfo into an XML head and body through ZSB_DC_Packer, serialises it in the
 * request charset and wraps it as the common message. recv passes the base class's received text
 * through ZSB_DC_Parser, and parse maps the head's response code onto the payment state. A batch
 * size of one and the size check in pack keep each request to a single payment, and
 * CompanyPayQueryImpl is named as the class that later confirms the outcome.
 */
package kd.ebg.aqap.banks.zsb.dc.services.payment.company;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;

/**
 * 支付交易实现(单笔), 浙商单笔对公汇款
 */
public class CompanyPayImpl extends AbstractPayImpl implements IPay
{

    @Override
    public EBBankPayResponse pay(BankPayRequest request)
    {
        return this.doBiz(request);
    }

    /**
     * Pairs with the size check in pack, which rejects any request holding more than one payment.
     */
    @Override
    public int getBatchSize()
    {
        // 银行要求是单笔交易
        return 1;
    }

    /**
     * Names CompanyPayQueryImpl as the status query for payments sent through this class; that
     * query finds a transfer by the package id that pack writes into the message head.
     */
    public Class<? extends IQueryPay> defaultQueryClass()
    {
        return CompanyPayQueryImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "dev_alpha";
    }
    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行对公支付","CompanyPayImpl_0","ebg-aqap-banks-zsb-dc");

    }


    /**
     * Accepts every payment; routing to this class is decided in ZSBPretreatment.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public String pack(BankPayRequest request)
    {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only a list of more than one is rejected with a service exception; an empty list passes
        // this check and then fails at get(0) with IndexOutOfBoundsException.
        if (paymentInfos.size() > 1)
        {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行的'对外支付 (300001交易)'接口不支持批量","CompanyPayImpl_1","ebg-aqap-banks-zsb-dc"));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // The payment's package id goes into the head, and CompanyPayQueryImpl later sends the
        // same id as req_no to look the transfer up.
        Element root = ZSB_DC_Packer.buildHead("300001", paymentInfo.getPackageId());
        Element body = addChild(root, "body");
        addChild(body, "pay_acno", paymentInfo.getAccNo());
        addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        addChild(body, "pay_acname", paymentInfo.getAccName());
        // Payer address and certificate fields are sent empty, as are the payee address and
        // bank_kind below.
        addChild(body, "pay_accaddr", "");
        addChild(body, "cert_type", "");
        addChild(body, "cert_no", "");
        addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        addChild(body, "rcv_accaddr", "");
        addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());
        addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());
        // Truncates to two decimals without rounding, so 123.456 becomes "123.45" and 123.4
        // becomes "123.40".
        String amount = paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_DOWN).toString();
        addChild(body, "amt", amount);
        // A payment to the same bank gives bank_flag 0, an urgent one gives urgency_flag 1 and a
        // same-city one gives area_flag 0; otherwise each flag gets the other digit.
        addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");
        addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");
        addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");
        addChild(body, "bank_kind", "");
        // 用途
        addChild(body, "purpose", paymentInfo.getExplanation());
        // 开启标识时，postscript 字段为明细流水号并以 KD@ 结尾
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            // The bank detail sequence id is read only after the call above, and the postscript
            // appends KD@ to it, so a sequence id of A1 is sent as A1KD@.
            addChild(body, "postscript", paymentInfo.getBankDetailSeqId() + "KD@");
        } else {
            addChild(body, "postscript", "");
        }
        // The same request charset is used to serialise here and to read the reply in parse.
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return ZSB_DC_Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr)
    {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse rsp = ZSB_DC_Parser.parseResponeCode(root);
        // Only response code 0_0000, compared ignoring case, marks the payment SUBMITED; every
        // other code sets UNKNOWN. In both cases the bank's code and message are stored on each
        // payment.
        if ("0_0000".equalsIgnoreCase(rsp.getResponseCode()))
        {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","CompanyPayImpl_2","ebg-aqap-banks-zsb-dc"),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
        else
        {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","CompanyPayImpl_3","ebg-aqap-banks-zsb-dc"),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
        // The same PaymentInfo objects, now carrying the new state, code and message, are
        // returned.
        return new EBBankPayResponse(paymentInfos);
    }

    public String recv(InputStream inputStream)
    {
        // Runs the text read by the base class through ZSB_DC_Parser.parseRecvMsg before returning
        // it.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }

}
