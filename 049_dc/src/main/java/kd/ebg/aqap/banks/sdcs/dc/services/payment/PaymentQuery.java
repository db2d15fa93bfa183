/*
 * Queries the outcome of one allocation, in-bank or interbank transfer. pack reads the
 * "pay_serial" value that a pay class stored on the payment and sends it to the bank as
 * orderFlowNo. parse drops a fixed prefix from the reply, parses the rest as XML and hands its
 * opRep element to ParserHelper.parserQueryResult. The result is recorded on the same payment
 * objects that go back in the response.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.payment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sdcs.dc.services.PackerHelper;
import kd.ebg.aqap.banks.sdcs.dc.services.ParserHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 划拨、行内、跨行转账结果查询。
 */
public class PaymentQuery extends AbstractQueryPayImpl implements IQueryPay {
    /**
     * Only one payment is queried per request, so pack reads just the first entry of the payment
     * list.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "Ranko";
    }

    @Override
    public String getBizCode() {
        return "otherAccQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("划拨、行内、跨行转账结果查询。", "PaymentQuery_0", "ebg-aqap-banks-sdcs-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        Map<String, String> map = new HashMap<>(8);
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        String serialNo = PaymentInfoSysFiled.get(paymentInfo, "pay_serial");
        // Without the serial the bank cannot locate the order, so the payment is reported through
        // an unknown-state exception instead of a request being sent.
        if (StringUtils.isEmpty(serialNo))
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("流水号orderFlowNo为空。", "PaymentQuery_1", "ebg-aqap-banks-sdcs-dc", new Object[0]));
        map.put("orderFlowNo", serialNo);

        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The first 56 characters are skipped before XML parsing; a reply shorter than that makes
        // substring throw StringIndexOutOfBoundsException.
        Element root = JDomUtils.string2Root(responseStr.substring(56), EBContext.getContext().getCharsetName());
        Element opRep = root.getChild("opRep");
        ParserHelper.parserQueryResult(request.getPaymentInfos(), opRep);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(PackerHelper.addUrl());
    }
}
