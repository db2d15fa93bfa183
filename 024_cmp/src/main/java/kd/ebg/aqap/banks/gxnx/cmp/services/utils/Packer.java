/*
 * Builds the signed XML request strings sent to the bank for transfers, salary batches,
 * payment-status queries, balance queries and detail queries. Every public pack method follows the
 * same path: packRoot creates the QLBankData root, packHead adds an opReq head carrying a business
 * code, and the method fills a ReqParam child. It then joins chosen fields with "|" into a sign
 * string, has SignUtil sign it, and uses parseSign to pull the signature out of the reply. Both
 * the sign string and the signature are added before the tree is serialized with the context
 * charset, so packing fails whenever signing fails. decodeResponse separately URL-decodes and logs
 * a bank reply.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.gxnx.cmp.GxrcuMetaDataImpl;
import kd.ebg.aqap.banks.gxnx.dc.utils.GzipUtil;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.LoggerConnection;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.net.NetUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {

    /**
     * Shared by all calls but used only by packSalary, to log the plain batch content before it is
     * compressed.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Packer.class);

    /**
     * 打包-CBE016 查询代发薪课题协议附加信息
     */
    public static String packQuerySubAcntPay(BankPayRequest bankPayRequest) {
        // Only the first PaymentInfo is read; an empty list makes get(0) throw
        // IndexOutOfBoundsException before any XML is built.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        Element root = packRoot();
        Element opReq = packHead(root, "CBE016");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "accountNo", paymentInfo.getAccNo());
        JDomUtils.addChild(reqParam, "serialNo", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "currencyType", paymentInfo.getCurrency());
        // The same yyyyMMdd string is used as both beginDate and endDate, so the query covers only
        // the submission day.
        String submitDate = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(reqParam, "beginDate", submitDate);
        JDomUtils.addChild(reqParam, "endDate", submitDate);
        // The query asks for the first page of at most 20 rows, with no paging beyond it.
        JDomUtils.addChild(reqParam, "turnPageBgnPos", "1");
        JDomUtils.addChild(reqParam, "turnPageShowQnt", "20");
        JDomUtils.addChild(reqParam, "branchId", "6100");
        JDomUtils.addChild(reqParam, "groupId", RequestContextUtils.getBankParameterValue(GxrcuMetaDataImpl.GROUP_NO));

        StringBuilder sb = new StringBuilder();
        // The sign string is account|currency|group number. The same builder feeds both
        // signDataStr and the signing call, so the text sent and the text signed always match.
        sb.append(paymentInfo.getAccNo()).append("|").append(paymentInfo.getCurrency()).append("|").append(RequestContextUtils.getBankParameterValue(GxrcuMetaDataImpl.GROUP_NO));
        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        // The plain string goes to the signing service. parseSign throws unless the reply's result
        // is "0", so a failed signature means no request string is returned.
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);
        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-代发薪课题协议内转账
     */
    public static String packSubAcntPay(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        Element root = packRoot();
        Element opReq = packHead(root, "CBE013");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "serialNo", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "payAccount", paymentInfo.getAccNo());
        JDomUtils.addChild(reqParam, "currencyType", paymentInfo.getCurrency());
        JDomUtils.addChild(reqParam, "payAccountName", paymentInfo.getAccName());
        // An urgent payment gives fastFlg "1", otherwise "0"; a same-bank payee gives recBankType
        // "0", otherwise "1".
        JDomUtils.addChild(reqParam, "fastFlg", paymentInfo.getUrgent() ? "1" : "0");
        JDomUtils.addChild(reqParam, "recBankType", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(reqParam, "recAccount", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(reqParam, "recAccountName", paymentInfo.getIncomeAccName());
        // For same-bank payees, the bank code and bank name elements are still added, but with
        // empty text.
        JDomUtils.addChild(reqParam, "recBankCode", paymentInfo.is2SameBank() ? "" : paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(reqParam, "recBankName", paymentInfo.is2SameBank() ? "" : paymentInfo.getIncomeBankName());
        JDomUtils.addChild(reqParam, "tranAmt", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(reqParam, "payUse", paymentInfo.getExplanation());
        JDomUtils.addChild(reqParam, "branchId", "6100");
        JDomUtils.addChild(reqParam, "groupId", RequestContextUtils.getBankParameterValue(GxrcuMetaDataImpl.GROUP_NO));

        StringBuilder sb = new StringBuilder();
        // The cross-bank sign string inserts the payee CNAPS code before the amount. A same-bank
        // payment yields acc|name|payeeAcc|payeeName|amount, while a cross-bank one yields
        // acc|name|payeeAcc|payeeName|cnaps|amount.
        if (paymentInfo.is2SameBank()) {
            sb.append(paymentInfo.getAccNo()).append("|").append(paymentInfo.getAccName()).append("|").append(paymentInfo.getIncomeAccNo()).append("|").append(paymentInfo.getIncomeAccName()).append("|").append(paymentInfo.getAmount().toPlainString());
        } else {
            sb.append(paymentInfo.getAccNo()).append("|").append(paymentInfo.getAccName()).append("|").append(paymentInfo.getIncomeAccNo()).append("|").append(paymentInfo.getIncomeAccName()).append("|").append(paymentInfo.getIncomeCnaps()).append("|").append(paymentInfo.getAmount().toPlainString());
        }
        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);
        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-代发薪查询接口
     */
    public static String packQuerySalary(BankPayRequest bankPayRequest) {
        Element root = packRoot();
        Element opReq = packHead(root, "CBE011");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        // The status query is keyed by the bank batch sequence ID of the first payment, which
        // packSalary sends as flowNo.
        String bankBatchSeqID = bankPayRequest.getPaymentInfos().get(0).getBankBatchSeqID();
        JDomUtils.addChild(reqParam, "flowNo", bankBatchSeqID);
        JDomUtils.addChild(reqParam, "branchId", "6100");
        StringBuilder sb = new StringBuilder();
        // The signed text is flowNo|6100, so the literal must stay equal to the branchId element
        // added above.
        sb.append(bankBatchSeqID).append("|").append("6100");
        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);
        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-代发薪接口
     */
    public static String packSalary(BankPayRequest bankPayRequest) {
        // Every PaymentInfo in the request goes into one batch. Header fields such as flowNo and
        // acct come from the first entry, so all entries are expected to share the payer account
        // and batch ID.
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = packRoot();
        Element opReq = packHead(root, "CBE009");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "flowNo", paymentInfos.get(0).getBankBatchSeqID());
        JDomUtils.addChild(reqParam, "acct", paymentInfos.get(0).getAccNo());

        //获取代发协议编号
        String busCode = BankBusinessConfig.getSalaryBusCode(paymentInfos.get(0).getAccNo());
        // The agreement code and name are looked up by payer account. An empty value throws a
        // pay-fail exception before the signing service is called.
        if (StringUtils.isEmpty(busCode)) {
            throw EBExceiptionUtil.payFailException(ResManager.loadKDString(
                    "代发协议编号不能为空，请检查银企账户的配置。","Packer_3",
                    "ebg-aqap-banks-gxnx-cmp"));
        }
        //获取代发协议名称
        String busName = BankBusinessConfig.getSalaryBusName(paymentInfos.get(0).getAccNo());
        if (StringUtils.isEmpty(busName)) {
            throw EBExceiptionUtil.payFailException(ResManager.loadKDString(
                    "代发协议名称不能为空，请检查银企账户的配置。","Packer_4",
                    "ebg-aqap-banks-gxnx-cmp"));
        }

        JDomUtils.addChild(reqParam, "proNo", busCode);
        JDomUtils.addChild(reqParam, "proName", busName);
        // totalQnt is the number of entries, and the same count ends the sign string.
        JDomUtils.addChild(reqParam, "totalQnt", paymentInfos.size() + "");
        // The sum starts at scale 2. For amounts 100.50 and 20, add keeps the larger scale, so
        // totalAmt is 120.50.
        BigDecimal totalAmount = new BigDecimal("0.00");
        StringBuilder fileContent = new StringBuilder();
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo paymentInfo = paymentInfos.get(i);
            totalAmount = totalAmount.add(paymentInfo.getAmount());
            // Each batch line is detailSeqID,payeeAcc,amount,payeeName,explanation ending in a
            // newline, and the lines are in list order.
            fileContent
                    .append(paymentInfo.getBankDetailSeqID()).append(",")
                    .append(paymentInfo.getIncomeAccNo()).append(",")
                    .append(paymentInfo.getAmount().toPlainString()).append(",")
                    .append(paymentInfo.getIncomeAccName()).append(",")
                    .append(paymentInfo.getExplanation())
                    .append("\n");
        }
        JDomUtils.addChild(reqParam, "totalAmt", totalAmount.toPlainString());
        String defaultCode = ResManager.loadKDString("0002-代发其他","Packer_0","ebg-aqap-banks-gxnx-cmp");
        // The purpose text of the first payment is mapped to a "code-text" value for CBE009,
        // falling back to the localized default when no mapping matches.
        String useCode = UseKeyWordService.getUseByKey(EBContext.getContext().getCustomID(), paymentInfos.get(0).getUseCN(), "CBE009",defaultCode,"GXNX_CMP");
        // split[0] becomes remarkCd and split[1] becomes remark. A value with no "-" makes
        // split[1] throw ArrayIndexOutOfBoundsException, and any text after a second "-" is
        // dropped.
        String[] split = useCode.split("-");
        JDomUtils.addChild(reqParam, "remarkCd", split[0]);
        JDomUtils.addChild(reqParam, "remark", split[1]);

        logger.info("代发内容：{}", fileContent.toString());
        // The batch content is compressed and encoded, and any tabs and line breaks in the encoded
        // output are removed so the result sits on one line inside the fileName element.
        String fileCont = GzipUtil.gzipAndEncoder(fileContent.toString()).replaceAll("[\\t\\n\\r]", "");
        JDomUtils.addChild(reqParam, "fileName", fileCont);
        JDomUtils.addChild(reqParam, "branchId", "6100");

        StringBuilder stringBuilder = new StringBuilder();
        // The sign string is payerAcc|total|count, for example acc|120.50|2 for the two-entry
        // batch above. totalAmt and totalQnt must match it.
        stringBuilder.append(paymentInfos.get(0).getAccNo()).append("|").append(totalAmount.toPlainString()).append("|").append(paymentInfos.size());
        JDomUtils.addChild(reqParam, "signDataStr", stringBuilder.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(stringBuilder.toString());
        String sign = parseSign(recvMsg);
        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-CBE005 通用查询交易接口
     */
    public static String packQueryPay(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        Element root = packRoot();
        Element opReq = packHead(root, "CBE005");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "accountNo", paymentInfo.getAccNo());
        JDomUtils.addChild(reqParam, "serialNo", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "currencyType", paymentInfo.getCurrency());
        // The query window runs from the submission day to the next day. The date is parsed back
        // from its string and moved by plusDays, so a submission on a month's last day rolls over
        // to the first of the next month.
        String submitDate = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(reqParam, "beginDate", submitDate);
        LocalDate endDate = LocalDate.parse(submitDate, DateTimeFormatter.ofPattern("yyyyMMdd")).plusDays(1L);
        JDomUtils.addChild(reqParam, "endDate", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(reqParam, "branchId", "6100");

        StringBuilder sb = new StringBuilder();
        // The sign string repeats the window dates in the same yyyyMMdd form as beginDate and
        // endDate, giving acc|currency|begin|end.
        sb.append(paymentInfo.getAccNo()).append("|").append(paymentInfo.getCurrency()).append("|").append(submitDate).append("|").append(endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);
        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-跨行转账请求
     */
    public static String packDiffBankPay(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        Element root = packRoot();
        Element opReq = packHead(root, "CBE004");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "serialNo", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "payAccount", paymentInfo.getAccNo());
        JDomUtils.addChild(reqParam, "currencyType", paymentInfo.getCurrency());
        JDomUtils.addChild(reqParam, "payAccountName", paymentInfo.getAccName());// 付款人名称
        // fastFlg is "1" only when getUrgent() is true.
        if (paymentInfo.getUrgent()) {
            JDomUtils.addChild(reqParam, "fastFlg", "1");// 加急标识：1-是；0-否
        } else {
            JDomUtils.addChild(reqParam, "fastFlg", "0");// 加急标识：1-是；0-否
        }
        JDomUtils.addChild(reqParam, "recAccount", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(reqParam, "recAccountName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(reqParam, "recBankCode", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(reqParam, "recBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(reqParam, "tranAmt", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(reqParam, "payUse", paymentInfo.getExplanation());
        JDomUtils.addChild(reqParam, "branchId", "6100");

        StringBuilder sb = new StringBuilder();
        sb.append(paymentInfo.getAccNo()).append("|").append(paymentInfo.getAccName()).append("|").append(paymentInfo.getIncomeAccNo()).append("|").append(paymentInfo.getIncomeAccName()).append("|").append(paymentInfo.getIncomeCnaps()).append("|").append(paymentInfo.getAmount().toPlainString());
        // Here signing runs before signDataStr is added, but both elements are still appended in
        // the same order as in the other methods.
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);

        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-同行转账请求
     *
     * @param bankPayRequest 支付请求
     * @return string
     */
    public static String packSameBankPay(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        Element root = packRoot();
        Element opReq = packHead(root, "CBE003");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "serialNo", paymentInfo.getBankDetailSeqID());
        JDomUtils.addChild(reqParam, "payAccount", paymentInfo.getAccNo());
        JDomUtils.addChild(reqParam, "currencyType", paymentInfo.getCurrency());
        JDomUtils.addChild(reqParam, "payAccountName", paymentInfo.getAccName());
        JDomUtils.addChild(reqParam, "recAccount", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(reqParam, "recAccountName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(reqParam, "tranAmt", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(reqParam, "payUse", paymentInfo.getExplanation());
        JDomUtils.addChild(reqParam, "branchId", "6100");

        StringBuilder sb = new StringBuilder();
        // The same-bank sign string has no bank code, matching the absence of recBankCode in this
        // request.
        sb.append(paymentInfo.getAccNo()).append("|").append(paymentInfo.getAccName()).append("|").append(paymentInfo.getIncomeAccNo()).append("|").append(paymentInfo.getIncomeAccName()).append("|").append(paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);

        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-余额查询请求<br>
     *
     * @param request 余额查询请求<br>
     * @return string
     */
    public static String packBalance(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();

        Element root = packRoot();
        Element opReq = packHead(root, "CBE002");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "accountNo", acnt.getAccNo());
        JDomUtils.addChild(reqParam, "currencyType", request.getBankCurrency());
        JDomUtils.addChild(reqParam, "branchId", "6100");

        StringBuilder signDataStr = new StringBuilder();
        // The balance sign string uses customer number|account|6100 rather than the currency. The
        // first part is the same value packHead puts in cstNo.
        signDataStr.append(RequestContextUtils.getBankParameterValue(GxrcuMetaDataImpl.CUSTOM_NO)).append("|").append(acnt.getAccNo()).append("|").append("6100");
        JDomUtils.addChild(reqParam, "signDataStr", signDataStr.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(signDataStr.toString());
        String sign = parseSign(recvMsg);

        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 打包-交易明细查询-分页查询<br>
     * 将参数封装到报文中
     *
     * @param bankDetailRequest 交易明细查询请求
     */
    public static String packDetail(BankDetailRequest bankDetailRequest, String pageTag) {
        BankAcnt acnt = bankDetailRequest.getAcnt();

        Element root = packRoot();
        Element opReq = packHead(root, "CBE006");
        Element reqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(reqParam, "accountNo", acnt.getAccNo());
        JDomUtils.addChild(reqParam, "currencyType", bankDetailRequest.getBankCurrency());
        // The start and end dates come from the request as given, with no check that start is not
        // after end.
        String start = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String end = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(reqParam, "beginDate", start);
        JDomUtils.addChild(reqParam, "endDate", end);
        // pageTag is passed through unchanged as the start position, so the caller advances it
        // between pages; the page size is fixed at 20.
        JDomUtils.addChild(reqParam, "turnPageBgnPos", pageTag);
        JDomUtils.addChild(reqParam, "turnPageShowQnt", String.valueOf(20));
        JDomUtils.addChild(reqParam, "branchId", "6100");

        StringBuilder sb = new StringBuilder();
        // The sign string covers account, currency and the date range, but not the page position,
        // so it is the same for every page of one query.
        sb.append(acnt.getAccNo()).append("|").append(bankDetailRequest.getBankCurrency()).append("|").append(start).append("|").append(end);
        JDomUtils.addChild(reqParam, "signDataStr", sb.toString());
        String recvMsg = SignUtil.getInstance().sendAndRecvMsg(sb.toString());
        String sign = parseSign(recvMsg);

        JDomUtils.addChild(reqParam, "signData", sign);

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 封装根节点
     *
     * @return Element
     */
    private static Element packRoot() {
        // Every request shares this root element name, and packHead hangs its opReq element
        // directly under it.
        return JDomUtils.createRoot("QLBankData");
    }

    /**
     * 封装报文头，封装到根节点中
     */
    private static Element packHead(Element root, String bsnCode) {
        Element opReq = JDomUtils.addChild(root, "opReq");
        JDomUtils.addChild(opReq, "bsnCode", bsnCode);
        // The customer number comes from the bank parameters of the current request context, so
        // packing needs that context to be set.
        JDomUtils.addChild(opReq, "cstNo", RequestContextUtils.getBankParameterValue(GxrcuMetaDataImpl.CUSTOM_NO));
        // The request time is the local clock at packing time, to the second, in yyyyMMddHHmmss
        // form.
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        // The MAC address of the local host is sent as reqMac.
        JDomUtils.addChild(opReq, "reqMac", NetUtil.getMacAddress(NetUtil.getLocalhost()));
        return opReq;
    }

    /**
     * 解析数字签名接口返回结果
     *
     * @param returnStr 签名接口返回的字符串
     *
     * @return 返回签名数据
     */
    private static String parseSign(String returnStr) {
        // The signing reply is parsed with the context charset. JDOM getChild returns null when
        // the head or body element is missing, which makes the calls that follow throw
        // NullPointerException.
        Element root = JDomUtils.string2Root(returnStr, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String result = head.getChildText("result");
        String title = head.getChildText("title");

        // Only a result of "0" counts as success, compared case-insensitively. Any other value,
        // including a missing result, throws with the reply's title text in the message.
        if (!"0".equalsIgnoreCase(result)) {
            throw new RuntimeException(String.format(ResManager.loadKDString(
                    "签名失败，原因：%1$s。","Packer_1",
                    "ebg-aqap-banks-gxnx-cmp"), title));
        }

        Element body = root.getChild("body");
        // The returned signature is the text of body/sign, or null when that element is absent.
        return body.getChildText("sign");
    }

    public static String decodeResponse(String responseStr) {
        try {
            // The reply is URL-decoded with the context charset, so plus signs become spaces and
            // %XX sequences become bytes in that charset.
            String decode = URLDecoder.decode(responseStr, RequestContextUtils.getCharset());
            LoggerConnection.writeLogger("response", ResManager.loadKDString(
                    "响应报文：%s","Packer_2",
                    "ebg-aqap-banks-gxnx-cmp"), decode);
            return decode;
        } catch (UnsupportedEncodingException e) {
            // When the charset name is unsupported, the raw reply is returned undecoded and
            // nothing is logged.
            return responseStr;
        }
    }
}
