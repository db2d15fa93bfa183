/*
 * Sends one interbank corporate transfer to the bank and reads back its first status. pack takes
 * the single PaymentInfo of the request, gets a session ID from LoginImpl, and builds a head with
 * trade code 0011 whose packet ID is the payment's bank detail sequence ID, then one body of named
 * parameters, serialized in the request charset. parse hands the reply to Parser.parsePayRsp,
 * which writes the state into the same PaymentInfo objects. Later status checks go through
 * OutterQueryPayImpl, which finds the payment by that same sequence ID.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.payment.company.outter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * @Description: 跨行对公转账
 */

public class OutterPayImpl extends AbstractPayImpl implements IPay {
    /**
     * 跨行付款只支持单笔
     */
    @Override
    public int getBatchSize() {
        // Kept at 1 to match the size check in pack, which rejects more than one payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OutterQueryPayImpl.class;
    }

    /* 单笔付款不支持批量 */
    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // More than one payment is rejected; an empty list passes this check and then fails at
        // get(0) with an IndexOutOfBoundsException.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("跨行付款不支持批量付款。", "OutterPayImpl_0", "ebg-aqap-banks-shrcb-dc", new Object[0]));

        }
        PaymentInfo payInfo = paymentInfos.get(0);
        LoginImpl loginImpl = new LoginImpl();
        // A session ID is fetched on every pack call and written into the head as session_id.
        String sessionID = loginImpl.getSessionID();
        // The bank detail sequence ID becomes packet_id here; packQueryPay later sends the same
        // value as EntReqSeqNo, so the two must stay equal for the status query to find this
        // payment.
        Element root = Packer.createCommonHead("0011", sessionID, payInfo.getBankDetailSeqId());

        List bodyList = new ArrayList<Map<String, String>>();
        // LinkedHashMap keeps insertion order, so the parameters appear in the XML body in the
        // order they are put below.
        Map<String, String> param = new LinkedHashMap<>();
        param.put("PayerAcctNo", payInfo.getAccNo());// 付款账号
        param.put("PayeeAcctName", payInfo.getIncomeAccName());// 收款账户名
        param.put("PayeeAcctNo", payInfo.getIncomeAccNo());// 收款账号
        param.put("PayeeAcctBank", payInfo.getIncomeBankName());// 收款银行名称
        param.put("PayeeAcctBankCode", payInfo.getIncomeCnaps());// 收款银行代码
        param.put("PayCurr", payInfo.getCurrency());// 付款币种
        param.put("PayAmount", payInfo.getAmount().toString());// 付款金额
        param.put("PayUsage", payInfo.getExplanation());// 付款用途
        param.put("PayRouter", "1");// 付款路由

        bodyList.add(param);
        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // 更新支付状态信息
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // States are written into paymentInfos in place, and the response below wraps that same
        // list.
        Parser.parsePayRsp(paymentInfos, responseStr);

        // 将支付信息（包括支付状态）响应
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        // Same code as the tran_code literal passed to createCommonHead in pack; change both
        // together.
        return "0011";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行对公转账", "OutterPayImpl_1", "ebg-aqap-banks-shrcb-dc", new Object[0]);

    }

    /**
     * 该实现不参与付款匹配
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false for every payment, so this class never claims a payment through matching.
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}
