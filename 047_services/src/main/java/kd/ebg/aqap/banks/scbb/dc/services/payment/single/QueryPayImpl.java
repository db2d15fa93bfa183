/*
 * Queries the status of one earlier single transfer and maps the bank's status code onto the
 * payment. pack identifies the transfer by the sequence id that PaymentImpl used as its head
 * serial, plus its submit date and the payer account, all inside Body/List/Map. parse reads each
 * Map row's TranStat and sets the state on every payment in the request. A missing List node
 * raises an exception, while an empty List marks the payment UNKNOWN.
 */
package kd.ebg.aqap.banks.scbb.dc.services.payment.single;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbb.dc.services.utils.CommonUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is queried, which matches getBatchSize returning 1.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = new Element("Message");
        // The query itself gets a fresh head serial, and the transfer being asked about is named
        // by OldERPJnlNo below.
        JDomUtils.addChild(root, CommonUtil.buildHead(getBizCode(), Sequence.gen18Sequence()));
        Element Body = JDomUtils.addChild(root, "Body");
        Element List = JDomUtils.addChild(Body, "List");
        Element Map = JDomUtils.addChild(List, "Map");
        JDomUtils.addChild(Map, "OldERPJnlNo", paymentInfo.getBankDetailSeqId());
        // If the testEnvTime bank parameter is set, its text is sent verbatim as OldTrsDate.
        // Otherwise, the date part of getSubmitSuccessTime is formatted as yyyy-MM-dd, which
        // requires the submit time to be present.
        String testEnvTime = RequestContextUtils.getParameter().getBankParameter("testEnvTime");
        if (StringUtils.isEmpty(testEnvTime)) {
            JDomUtils.addChild(Map, "OldTrsDate", LocalDateUtil.formatDate(paymentInfo.getSubmitSuccessTime().toLocalDate(), "yyyy-MM-dd"));
        } else {
            JDomUtils.addChild(Map, "OldTrsDate", testEnvTime);
        }
        JDomUtils.addChild(Map, "PayAcnt", paymentInfo.getAccNo());
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respData) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(respData, RequestContextUtils.getCharset());
        Element Body = root.getChild("Body");
        Element List = Body.getChild("List");
        if (List == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回List节点为空。", "HistoryBalanceImpl_0", "ebg-aqap-banks-scbb-dc", new Object[0]));
        }
        List<Element> elements = List.getChildren("Map");
        if (elements.size() == 0) {

            // With no rows, the state becomes UNKNOWN, with an empty code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), "", "");
        } else {
            for (Element element : elements) {
                String returnCode = element.getChildText("TranStat");
                String msg = element.getChildText("TranStatMsg");
                // Each row's TranStat selects the state: 000000 gives SUCCESS, 000001 gives FAIL,
                // 000002 gives SUBMITED, and anything else, including a missing value, gives
                // UNKNOWN. Every call sets the state on the whole paymentInfos list, so when there
                // are several rows the last row decides.
                if ("000000".equals(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, PaymentState.SUCCESS.getCnName(), returnCode, msg);
                } else if ("000001".equals(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, PaymentState.FAIL.getCnName(), returnCode, msg);
                } else if ("000002".equals(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), returnCode, msg);
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), returnCode, msg);
                }
            }
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EDraftStockQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔支付查询", "QueryPayImpl_1", "ebg-aqap-banks-scbb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI is built the same way as PaymentImpl's but from this class's biz code, with the
        // password bank parameter and SIGDATA=1, before the parent configuration runs.
        String uri = "/web_eibs/" + getBizCode() + ".do?"
                + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("password")
                + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
