/*
 * Sends one payment to an individual payee and reads back its first status. pack builds a head
 * with trade code 0012 whose packet ID is the payment's bank detail sequence ID, adds one body of
 * parameters including a fixed CardFlag, and serializes it in the request charset. parse hands the
 * reply to Parser.parsePayRsp, which sets the state on the same PaymentInfo objects. match decides
 * which payments this class handles, and SalaryQueryPayImpl follows up on their status using that
 * sequence ID.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.payment.salary;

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
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * @Description: 对私付款，单笔付款
 *
 */

public class SalaryPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        // request中包含本次操作的所有付款信息
        // 只支持单笔付款
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // More than one payment throws; an empty list passes here and then fails at get(0).
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("对私付款不支持批量付款。", "SalaryPayImpl_0", "ebg-aqap-banks-shrcb-dc", new Object[0]));
        }
        PaymentInfo payInfo = paymentInfos.get(0);
        LoginImpl loginImpl = new LoginImpl();
        String sessionID = loginImpl.getSessionID();
        // packet_id is the bank detail sequence ID, which the later status query sends back as
        // EntReqSeqNo.
        Element root = Packer.createCommonHead("0012", sessionID, payInfo.getBankDetailSeqId());

        List bodyList = new ArrayList<Map<String, String>>();
        // Insertion order is kept, so the XML parameters follow the order of the put calls.
        Map<String, String> param = new LinkedHashMap<>();
        param.put("PayerAcctNo", payInfo.getAccNo());// 付款账号
        param.put("PayeeAcctName", payInfo.getIncomeAccName());// 收款账户名称
        param.put("PayeeAcctNo", payInfo.getIncomeAccNo());// 收款账号
        param.put("CardFlag", "2");// 卡标识
        param.put("PayCurr", payInfo.getCurrency());// 付款币种
        param.put("PayAmount", payInfo.getAmount().toString());// 付款金额
        param.put("PayUsage", payInfo.getExplanation());// 付款用途

        bodyList.add(param);
        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // 更新支付状态信息
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Updates the states inside paymentInfos in place before they are wrapped.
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
        // Must equal the tran_code literal used in pack.
        return "0012";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("费用报销", "SalaryPayImpl_1", "ebg-aqap-banks-shrcb-dc", new Object[0]);

    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        String subBizType = paymentInfo.getSubBizType();
        // && binds tighter than ||, so this is true for subtype pay_for_salary alone, or for
        // subtype pay when the payee is an individual or UseConvertor.isSalary accepts the
        // payment; for example subtype pay to a non-individual payee that isSalary rejects gives
        // false.
        return "pay".equals(subBizType) && paymentInfo.is2Individual() || "pay_for_salary".equals(subBizType) || "pay".equals(subBizType) && UseConvertor.isSalary(paymentInfo);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}
