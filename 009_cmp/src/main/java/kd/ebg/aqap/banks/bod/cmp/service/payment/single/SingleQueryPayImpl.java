package kd.ebg.aqap.banks.bod.cmp.service.payment.single;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.BOD_CMPSeqState;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔支付结果查询（200205），按付款时送出的凭证号（付款明细流水号）查询。
 */
public class SingleQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔支付结果查询", "SingleQueryPayImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element root = Packer.createHead(getBizCode(), Sequence.genSequence());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(body, "cms_corp_no", RequestContextUtils.getBankParameterValue("CORP_NO"));
        // 配置了testServerDate时以其作为查询日期，否则取提交成功日期
        String testServerDate = RequestContextUtils.getBankParameterValue("testServerDate");
        JDomUtils.addChild(body, "tr_acdt", StringUtils.isEmpty(testServerDate) ?
                paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")) : testServerDate);
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlMessage);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        BankResponse rsp = Parser.parserHead(root);
        if (!"0".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(),
                    String.format(ResManager.loadKDString("交易未确认，银行返回的交易状态码为：%1$s,银行返回的信息为：%2$s", "SingleQueryPayImpl_1", "ebg-aqap-banks-bod-cmp", new Object[0]),
                            rsp.getResponseCode(), rsp.getResponseMessage()));
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("body");
        String stat = body.getChildTextTrim("stat");
        String errorInfo = body.getChildTextTrim("error_info");
        String stateMsg = BOD_CMPSeqState.getByStateID(stat);
        // 6 failed, 9 success, 3 still processing at the bank, anything else (8 included) unknown.
        if ("6".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, stateMsg, stat, errorInfo);
        } else if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, stateMsg, stat, stateMsg);
        } else if ("3".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, stateMsg, stat, errorInfo);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, stateMsg, stat, errorInfo);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String recv(InputStream inputStream) {
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}
