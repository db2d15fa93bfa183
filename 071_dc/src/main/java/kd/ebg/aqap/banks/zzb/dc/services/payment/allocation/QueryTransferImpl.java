/*
 * Queries the result of a capital allocation transfer sent by TransferSameBankImpl, which names
 * this class as its default query. pack reads the "BatchNo" system field that the transfer's parse
 * stored on the payment and asks for the first page of up to 50 detail records. parse checks the
 * common head code and matches each returned Map record to a payment by counterparty account and
 * amount. It then turns the record's ProcessState into a payment state. configFactory points the
 * connection at the query endpoint, passing the bank password parameter in the URI.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 上划下拨查询
 */
public class QueryTransferImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryTransferImpl.class);
    private static final String TRANCODE = "B2EFundcollectRecordDetailQry";

    /**
     * One payment per request, matching pack, which reads only the first entry.
     */
    public int getBatchSize() {
        return 1;
    }

    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        //报文的根节点
        Element ebank_root = new Element("Message");
        // The head reuses the payment's existing bank batch sequence id rather than generating a
        // new one.
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, paymentInfo.getBankBatchSeqId()));

        Element body = new Element("Body");
        //BatchNo： 银行分配的批次号
        String batchNo = PaymentInfoSysFiled.get(paymentInfo, "BatchNo");
        ZZB_Packer.checkSynNo(batchNo);
        JDomUtils.addChild(body, "BatchNo", batchNo);
        // Only page 1 with a page size of 50 is requested, so no record past the fiftieth is read.
        JDomUtils.addChild(body, "PageSize", "50");
        JDomUtils.addChild(body, "PageIndex", "1");

        JDomUtils.addChild(ebank_root, body);
        String charset = RequestContextUtils.getCharset();
        String msg = JDomUtils.root2String(ebank_root, charset);
        return msg;
    }

    public EBBankPayResponse parse(BankPayRequest request, String response) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        String charset = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(response, charset);
        Element body = bank_root.getChild("Body");
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        // Any head code other than "000000" throws, so no payment state is changed when the query
        // itself fails.
        if (!"000000".equals(headRsp.getResponseCode())) {
            //其他错误信息
            String msg = String.format(ResManager.loadKDString("支付结果查询失败 :%s。", "QueryTransferImpl_9", "ebg-aqap-banks-zzb-dc", new Object[0]), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(msg);
        }
        Element list = body.getChild("List");
        List<Element> lists = list.getChildren("Map");
        // An empty record list marks every payment in the request UNKNOWN with the bank's head
        // message.
        if (lists.size() == 0) {//无记录
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "QueryTransferImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        } else {
            for (Element map_Element : lists) {
                //金额
                String amount = map_Element.getChildText("Amount");
                // Amount must be present and numeric text, because it is turned into a BigDecimal
                // for matching below.
                if (StringUtils.isEmpty(amount)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文格式错误，金额为空。", "QueryTransferImpl_2", "ebg-aqap-banks-zzb-dc", new Object[0]));
                }
                //对方账号
                String accNo = map_Element.getChildText("AcNo");
                // A record whose account and amount match no payment aborts the whole parse, even
                // if earlier records have already set states.
                PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accNo, new BigDecimal(amount));
                if (paymentInfo == null) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据返回报文的收款帐号和金额找不到相应的付款记录。", "QueryTransferImpl_3", "ebg-aqap-banks-zzb-dc", new Object[0]));
                }
                //银行返回码
                String returnCode = JDomUtils.getChildText(map_Element, "ProcessState");
                logger.info("返回码为：" + returnCode + "--" + bankStatus);
                //成功
                if ("OK".equals(returnCode)) {
                    // On success the stored bank message is the fixed success text, not the head
                    // message.
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryTransferImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, ResManager.loadKDString("交易成功", "QueryTransferImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]));
                //失败
                } else if ("FL".equals(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryTransferImpl_5", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
                //银行处理中
                } else if ("UC".equals(returnCode) || "BH".equalsIgnoreCase(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryTransferImpl_6", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
                //未知
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryTransferImpl_7", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
                }
            }
        }
        // States are set in place on the matched entries of the request's own list, which is
        // returned wrapped in the response.
        return new EBBankPayResponse(paymentInfos);
    }

    public String getDeveloper() {
        return "devuser";
    }

    public String getBizCode() {
        return TRANCODE;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("上划下拨同步接口", "QueryTransferImpl_8", "ebg-aqap-banks-zzb-dc", new Object[0]);
    }

    /**
     * Password and SIGDATA=0 travel as URI query parameters. The content-type header is fixed to
     * UTF-8, while pack encodes with the request-context charset.
     */
    public void configFactory(ConnectionFactory connectionFactory) {
        String uri = "/eb2e/B2EFundcollectRecordDetailQry.do?";
        //密码
        uri += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=0&_locale=zh_CN";
        connectionFactory.setUri(uri);
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}
