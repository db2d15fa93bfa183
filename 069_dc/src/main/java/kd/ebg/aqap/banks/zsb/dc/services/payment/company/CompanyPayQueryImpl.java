/*
 * Queries the bank's 200205 transaction status for one earlier corporate transfer and maps the
 * answer onto that payment. pack finds the transfer by the package id that CompanyPayImpl sent in
 * its head, the submit date and the configured corporate number, all under a freshly generated
 * sequence number of its own. parse checks the head response code first, then reads the body stat
 * field to choose FAIL, SUCCESS, UNKNOWN or SUBMITED. Both directions use the request charset, and
 * each request carries one payment.
 */
package kd.ebg.aqap.banks.zsb.dc.services.payment.company;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;

/**
 * 対公支付查询交易
 *
 * 对银行的 "查询企业交易流水状态 (200205)"
 */
public class CompanyPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay
{
    @Override
    public EBBankPayResponse queryPay(BankPayRequest request)
    {
        return this.doBiz(request);
    }

    /**
     * Pairs with the size check in pack, which rejects more than one payment per query.
     */
    public int getBatchSize()
    {
        return 1;
    }


    /**
     * Accepts every payment.
     */
    @Override
    public boolean match(PaymentInfo info)
    {
        return true;
    }

    @Override
    public String getDeveloper() {
        return "dev_alpha";
    }

    @Override
    public String getBizCode() {
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行查询（对公）支付状态。","CompanyPayQueryImpl_0","ebg-aqap-banks-zsb-dc");

    }

    @Override
    public String pack(BankPayRequest request)
    {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Same rule as the pay side: more than one payment is refused, and an empty list fails at
        // get(0).
        if (paymentInfos.size() > 1)
        {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行的'查询企业交易流水状态 (200205交易)'接口不支持批量。","CompanyPayQueryImpl_1","ebg-aqap-banks-zsb-dc"));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // The head gets a new sequence number rather than the package id, so each query has its
        // own number while the body still names the original transfer.
        Element root = ZSB_DC_Packer.buildHead("200205", Sequence.genSequence());
        Element body = addChild(root, "body");
        addChild(body, "req_no", paymentInfo.getPackageId());
        // The submit time, formatted as eight digits of year, month and day, tells the bank which
        // day the transfer was sent.
        addChild(body, "tr_acdt", paymentInfo.getSubmitSuccessTime().format(
                DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The corporate number is read from the bank parameter CORP_NO.
        addChild(body, "cms_corp_no", RequestContextUtils.getBankParameterValue("CORP_NO"));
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
        // Only head code 0_0000 leads to reading the body; the stat field then decides the state.
        if ("0_0000".equalsIgnoreCase(rsp.getResponseCode()))
        {
            Element body = root.getChild("body");
            String ret_code = body.getChildTextTrim("stat");
            String error_info = body.getChildTextTrim("error_info");
            // stat 6 gives FAIL and 9 gives SUCCESS, both keeping error_info as the message. 8 or
            // D gives UNKNOWN with the stat in its text, and any other stat, including a missing
            // one (null), leaves the payment SUBMITED. D is compared case-sensitively, so d falls
            // to SUBMITED.
            if ("6".equalsIgnoreCase(ret_code))
            {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","CompanyPayQueryImpl_4","ebg-aqap-banks-zsb-dc"), ret_code, error_info);
            }
            else if ("9".equalsIgnoreCase(ret_code))
            {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","CompanyPayQueryImpl_5","ebg-aqap-banks-zsb-dc"), ret_code, error_info);
            }
            else if ("8".equalsIgnoreCase(ret_code) || "D".equals(ret_code))
            {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("交易结果未知__%s。","CompanyPayQueryImpl_8","ebg-aqap-banks-zsb-dc"), ret_code), ret_code, error_info);
            }
            else
            {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","CompanyPayQueryImpl_6","ebg-aqap-banks-zsb-dc"),
                        ret_code, error_info);
            }
        }
        else if("1_2100".equalsIgnoreCase(rsp.getResponseCode())) {
            // 返回码 1_2100 时结果不确定，置为未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","CompanyPayQueryImpl_3","ebg-aqap-banks-zsb-dc"),
                    rsp.getResponseCode(), rsp.getResponseMessage());

        }
        // A head code other than 0_0000 or 1_2100 leaves the payment states untouched; the same
        // objects are returned either way.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream)
    {
        // Applies the same post-processing of received text as the pay side.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }
}
