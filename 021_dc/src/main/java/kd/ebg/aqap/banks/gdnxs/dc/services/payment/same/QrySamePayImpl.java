package kd.ebg.aqap.banks.gdnxs.dc.services.payment.same;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Packer;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 转账交易结果查询（交易码B2ETransResultQry），按原交易流水号查询一笔。
 * 交易状态：0=交易成功；1=通讯失败；2=交易失败；3=交易异常；4=结果未知；5=交易处理中；6=预约交易成功；
 * 7=交易已被撤销或审核已删除；8=交易已落地；9=状态未明。
 */
public class QrySamePayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/eweb/" + getBizCode() + ".do?userPassword="
                + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=0");
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = new Element("Message");
        JDomUtils.addChild(root, GDNXS_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "OrgSerialNo", paymentInfo.getBankDetailSeqID());
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankResponse = GDNXS_Parser.parserCommonInfo(root);
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }
        String status = JDomUtils.getChildText(JDomUtils.getChildElement(root, "Body"), "Status");
        String msg = bankResponse.getResponseMessage();
        if ("0".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QrySamePayImpl_0", "ebg-aqap-banks-gdnxs-dc", new Object[0]), status, msg);
        } else if ("1".equals(status) || "2".equals(status) || "7".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QrySamePayImpl_1", "ebg-aqap-banks-gdnxs-dc", new Object[0]), status, msg);
        } else if ("5".equals(status) || "6".equals(status) || "8".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QrySamePayImpl_2", "ebg-aqap-banks-gdnxs-dc", new Object[0]), status, msg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QrySamePayImpl_3", "ebg-aqap-banks-gdnxs-dc", new Object[0]), status, msg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2ETransResultQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账交易结果查询（交易码B2ETransResultQry）", "QrySamePayImpl_4", "ebg-aqap-banks-gdnxs-dc", new Object[0]);
    }
}
