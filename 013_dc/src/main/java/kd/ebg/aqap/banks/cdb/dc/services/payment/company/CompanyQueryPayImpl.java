/*
 * Builds and reads the STCM1002 status query for one company payment sent by CompanyPaymentImpl.
 * pack looks up the req_no and tr_acdt that the payment's parse stored on the PaymentInfo, and
 * refuses to build a query without them. Unlike the payment message, the query is sent unsigned.
 * parse turns the bank's stat into success, failure or unknown. It is the only place in these
 * classes where a payment becomes SUCCESS.
 */
package kd.ebg.aqap.banks.cdb.dc.services.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.utils.BankStatusCode;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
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
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * One payment per query, matching the single entry that pack and parse read from the list.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "developer";
    }

    @Override
    public String getBizCode() {
        return "STCM1002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询支付结果", "CompanyQueryPayImpl_0", "ebg-aqap-banks-cdb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(TCommon.getHttpUrl("unsign"));
        factory.setHttpHeader("Content-Type", "text/plain");
        factory.setHttpHeader("Accept-Charset", "utf-8");
    }


    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        //批量只发一笔
        PaymentInfo info = paymentInfos.get(0);


        String trCode = "STCM1002";
        Element Packet = TCommon.createCommonHead(trCode);
        Element Data = Packet.getChild("Data");
        Element Req = JDomUtils.addChild(Data, "Req");

        // These values are written by CompanyPaymentImpl.parse; without them the query cannot name
        // the original trade.
        String req_no = PaymentInfoSysFiled.get(info, "req_no");
        String tr_acdt = PaymentInfoSysFiled.get(info, "tr_acdt");
        // A missing value throws a pay-unknown exception instead of producing a query, so the
        // payment's state stays undetermined rather than failed.
        if (StringUtils.isEmpty(req_no)) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("原交易请求号req_no为空。", "CompanyQueryPayImpl_4", "ebg-aqap-banks-cdb-dc"));
        }
        if (StringUtils.isEmpty(tr_acdt)) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("交易日期tr_acdt为空。", "CompanyQueryPayImpl_5", "ebg-aqap-banks-cdb-dc"));
        }

        JDomUtils.addChild(Req, "req_no", req_no); //原交易请求号
        JDomUtils.addChild(Req, "tr_acdt", tr_acdt);//原交易日期
        // The payer account is sent along with the original request number and date.
        JDomUtils.addChild(Req, "qry_acno", info.getAccNo());//原交易账号

        // Returned without a Signature element and without the trimming the payment message gets.
        return JDomUtils.root2String(Packet, RequestContextUtils.getCharset());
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
        if ("0000".equals(response.getResponseCode()) || "000000".equals(response.getResponseCode())) {
            // The bank's stat decides the outcome only after the reply code shows the query itself
            // was accepted.
            String stat = JDomUtils.getChildTextNotNull(Res, "stat");//交易状态9-交易完成
            // Only "9" means success here, although CompanyPaymentImpl still records the same code
            // as submitted.
            if ("9".equals(stat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "CompanyQueryPayImpl_1", "ebg-aqap-banks-cdb-dc"),
                        stat, ResManager.loadKDString("交易成功", "CompanyQueryPayImpl_1", "ebg-aqap-banks-cdb-dc"));
            } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "CompanyQueryPayImpl_2", "ebg-aqap-banks-cdb-dc"),
                        stat, ResManager.loadKDString("交易失败", "CompanyQueryPayImpl_2", "ebg-aqap-banks-cdb-dc"));
            }else{
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_3", "ebg-aqap-banks-cdb-dc"),
                        stat, ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_3", "ebg-aqap-banks-cdb-dc"));
            }
        } else {
            // A rejected query leaves the state unknown with the mapped or bank message, since a
            // failed lookup says nothing about whether the payment itself went through.
            String errorMsg = BankStatusCode.bankStatusCodeMap.get(response.getResponseCode());
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = response.getResponseMessage();
            }
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_3", "ebg-aqap-banks-cdb-dc"),
                    response.getResponseCode(), errorMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
