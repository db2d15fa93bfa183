/*
 * Downloads a merchant account's daily statements from a payment platform and turns each CSV row
 * into a DetailInfo. hisDetail splits a date range into single days and calls doBiz for each day.
 * For most accounts, doBiz loops over the configured account types and calls queryJNPTSH for each
 * one. queryJNPTSH builds a SHA-256-signed XML body with packJNPTSH, posts it over
 * client-certificate TLS to /pay/downloadfundflow, and reads the reply with parseJNPTSH. pack,
 * parse and getConnection serve the order-statement download at /pay/downloadbill. Both parsers
 * treat an XML reply as the platform's error answer and any other reply as CSV.
 */
package kd.ebg.aqap.banks.wechat.dc.service.detail;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.wechat.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.wechat.dc.util.RequestUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Queries one day at a time because both statement requests carry a single bill date. For
     * example, a three-day range gives three doBiz calls, and their details are concatenated in
     * day order. The request's start and end dates are overwritten on each pass, so after the loop
     * both equal the last day queried. If start is after end, no call is made and the response is
     * empty.
     */
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        List<DetailInfo> result = new ArrayList(8);
        while (!startDate.isAfter(endDate)) {
            request.setStartDate(startDate);
            request.setEndDate(startDate);
            EBBankDetailResponse ebBankDetailResponse = doBiz(request);
            result.addAll(ebBankDetailResponse.getDetails());
            startDate = startDate.plusDays(1);
        }
        return new EBBankDetailResponse(result);
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        // Accounts flagged by customType go through the superclass doBiz instead of the
        // per-account-type fund-flow download below.
        if (BankBusinessConfig.customType(request.getAcnt().getAccNo())) {
            return super.doBiz(request);
        }
        List<String> financeAccTypeList = BankBusinessConfig.getFinanceAccType(request.getAcnt().getAccNo());
        // An empty list is only logged; the loop then runs zero times and an empty response is
        // returned.
        if (CollectionUtil.isEmpty(financeAccTypeList)) {
            logger.info("银行账户类型配置为空");
        }
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        // Each account type costs one separate download for the same day, and results are appended
        // in list order, so two types give two requests and one combined list.
        for (String  accountType : financeAccTypeList) {
            logger.info("开始查询账户类型是{}的账户明细", accountType);
            EBBankDetailResponse ebBankDetailResponse = queryJNPTSH(request, accountType);
            List<DetailInfo> details = ebBankDetailResponse.getDetails();
            detailInfos.addAll(details);
        }
        return new EBBankDetailResponse(detailInfos);
    }

    /**
     * Sends one fund-flow statement request for the request's start date and one account type. The
     * PKCS12 bytes and password found in certInfo under key and pwd are used twice: to open the
     * key store and to unlock its private key, which becomes the TLS client certificate.
     */
    public EBBankDetailResponse queryJNPTSH(BankDetailRequest request, String accountType) {
        String requestStr = packJNPTSH(request, accountType);
        Map<String, Object> certInfo = RequestUtil.getCertInfo(request.getAcnt().getAccNo());
        try (InputStream inputStream = new ByteArrayInputStream((byte[]) certInfo.get("key"));) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            String password = (String) certInfo.get("pwd");
            String encoding = RequestContextUtils.getCharset();
            keyStore.load(inputStream, password.toCharArray());
            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            // ssl 会话配置
            SSLContext sslcontext = SSLContexts.custom().loadKeyMaterial(keyStore, password.toCharArray()).build();
            // Only TLSv1 and TLSv1.2 are offered. Passing null for cipher suites keeps the default
            // suite list, and the default hostname verifier checks the server name against its
            // certificate.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext,
                    new String[]{"TLSv1", "TLSv1.2"},
                    null,
                    hostnameVerifier);
            // The timeout bank parameter is read as minutes; a value of 3 gives a socket read
            // timeout of 3*60*1000 = 180000 ms, while connecting is limited to 2000 ms. A
            // non-numeric value throws NumberFormatException, which is not among the caught types
            // below.
            int timeOut = Integer.parseInt(RequestContextUtils.getBankParameterValue("timeout"));
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(2000)
                    .setSocketTimeout(timeOut * 60 * 1000)
                    .build();
            CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf)
                    .setDefaultRequestConfig(requestConfig).build();
            String ip = RequestContextUtils.getBankParameterValue("ip");
            String normalUri = "/pay/downloadfundflow";
            // The host comes from the ip bank parameter; this path is not the /pay/downloadbill
            // path that getConnection sets, because this request fetches the fund flow.
            HttpPost httpPost = new HttpPost("https://" + ip + normalUri);
            StringEntity entityParams = new StringEntity(requestStr, encoding);
            logger.infoFilerLog("请求报文：" + requestStr);
            httpPost.setEntity(entityParams);
            CloseableHttpResponse resp = client.execute(httpPost);
            // The body is decoded with the same context charset used to encode the request and is
            // passed to parseJNPTSH without checking the HTTP status.
            String rspStr = EntityUtils.toString(resp.getEntity(), encoding);
            logger.info("返回报文：" + rspStr);
            return parseJNPTSH(request, rspStr);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException |
                 UnrecoverableKeyException | KeyManagementException e) {
            // Key store, certificate, TLS setup and I/O failures are all wrapped as a service
            // exception; service exceptions thrown by parseJNPTSH are not caught here and pass
            // through unchanged.
            logger.info("请求异常 {}", e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Builds the signed XML for the order-statement download. A range whose start and end fall on
     * different days is rejected before any account configuration is read. Every element added to
     * root except sign is also put into map, so the signature covers exactly the fields that are
     * sent.
     */
    public String pack(BankDetailRequest request) {
        // 微信下载对账单接口只能下载一天的对账单,给定同一天不会报错
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        if (!DateUtil.isSameDay(startDate, endDate)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询开始时间和结束时间不同，微信对账单接口一次只能获取一天的数据。", "DetailImpl_0", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }

        Element root = new Element("xml");

        String accNo = request.getAcnt().getAccNo();
        Map<String, String> map = new HashMap<String, String>(16);

        // appid, mch_id and the sign key are required, and an empty value stops the request with a
        // message pointing to the account's extra attributes. sub_appid and sub_mch_id are sent
        // only when configured.
        String appid = BankBusinessConfig.getAppId(accNo);
        if (StringUtils.isEmpty(appid)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("服务商商户APPID不能为空，请到银企云的银企账户的附加属性中进行维护。", "DetailImpl_1", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }
        JDomUtils.addChild(root, "appid", appid);
        map.put("appid", appid);
        // 必输
        String mch_id = BankBusinessConfig.getBusinessId(accNo);  // 必输
        if (StringUtils.isEmpty(mch_id)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("商户号不能为空，请到银企云的银企账户的附加属性中进行维护。", "DetailImpl_2", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }
        JDomUtils.addChild(root, "mch_id", mch_id);
        map.put("mch_id", mch_id);
        // 必输
        JDomUtils.addChild(root, "bill_date", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 必输
        // The element and the map receive the same eight-digit text: the year, then the
        // zero-padded month, then the zero-padded day.
        map.put("bill_date", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // 必输，ALL 返回当日所有订单信息
        JDomUtils.addChild(root, "bill_type", "ALL"); // 必输
        map.put("bill_type", "ALL");
        String sub_appid = BankBusinessConfig.getSubAppId(accNo);  // 非必输
        if (!StringUtils.isEmpty(sub_appid)) {
            JDomUtils.addChild(root, "sub_appid", sub_appid);
            map.put("sub_appid", sub_appid);
        }
        // 非必输
        String sub_mch_id = BankBusinessConfig.getSubBusinessId(accNo);
        // 非必输
        if (!StringUtils.isEmpty(sub_mch_id)) {
            JDomUtils.addChild(root, "sub_mch_id", sub_mch_id);
            map.put("sub_mch_id", sub_mch_id);
        }
        // 必输
        String nonce_str = Sequence.gen18Sequence();
        JDomUtils.addChild(root, "nonce_str", nonce_str); // 必输
        map.put("nonce_str", nonce_str);

        String key = BankBusinessConfig.getSignKey(accNo);
        // 必输
        if (StringUtils.isEmpty(key)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名密钥不能为空，请到银企云的银企账户的附加属性中进行维护。", "DetailImpl_3", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }
        // sign is added last and kept out of map, so it never feeds its own input. This request is
        // signed with RequestUtil.sign, while packJNPTSH uses signBySHA256.
        JDomUtils.addChild(root, "sign", RequestUtil.sign(map, key));

        String encoding = RequestContextUtils.getCharset();
        String requestParams = JDomUtils.root2String(root, encoding);// 转换成xml
        logger.infoFilerLog("微信下载对账单接口请求报文:" + requestParams);
        return requestParams;
    }

    /**
     * Converts the order-statement reply into details. An XML reply becomes a service error
     * carrying return_code, error_code and return_msg. Any other reply is read as CSV, with
     * backquotes stripped from every field.
     */
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        logger.info("微信下载对账单接口响应报文:{}", responseStr);
        // 返回xml说明查询失败
        if (responseStr.contains("<xml>")) {
            final Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
            String returnCode = root.getChildText("return_code");
            String returnMsg = root.getChildText("return_msg");
            String errorCode = root.getChildText("error_code");
            String errorMsg = String.format(ResManager.loadKDString("查询微信对账单失败，微信返回状态码：%1$s，失败错误码：%2$s，错误码描述：%3$S", "DetailImpl_12", "ebg-aqap-banks-wechat-dc", new Object[0]), returnCode, errorCode, returnMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        BankAcnt acnt = request.getAcnt();
        // Line 0 is the CSV header. Rows are read until the first column equals the fixed
        // total-orders label, where the summary section begins. A row with fewer columns than the
        // indexes used raises an exception, which is wrapped as a parse failure.
        String[] result = responseStr.split("\\n");
        List<DetailInfo> list = new ArrayList<>(result.length);
        try {
            // 第一行是列头，读到总交易单数行时结束
            for (int i = 0; i < result.length; i++) {
                if (i < 1) {
                    continue;
                }

                // Backquotes are removed from the whole line before splitting on commas; for
                // example, the text `a,`b becomes a,b and yields two columns.
                final String[] strs = result[i].replace("`", "").split(",");
                if ("总交易单数".equalsIgnoreCase(strs[0])) {
                    break;
                }
                DetailInfo info = new DetailInfo();
                // Full-width colons are turned into ASCII colons so that the yyyy-MM-dd HH:mm:ss
                // pattern parses. The same text then gives both the date and the full timestamp.
                String transTime = strs[0].replaceAll("：", ":");
                info.setTransDate(LocalDate.parse(transTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                info.setTransTime(LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                // The id is generated locally for each row, so parsing the same statement twice
                // gives new ids; bankDetailNo below keeps the statement's own number.
                info.setId(Sequence.gen18Sequence()); //批次号或者序列号
                info.setBankVersionID(acnt.getBankVersionId());
                info.setBankLoginID(acnt.getBankLoginId());
                info.setCurrency(acnt.getCurrency());
                info.setImplClassName(DetailImpl.class.getName());
                // Every row is marked as history, because details only ever come from a downloaded
                // statement.
                info.setHistory(true);// 所有交易均采用对账单下载历史交易明细

                // Column 12 is a signed amount. A positive value goes to credit, a negative value
                // goes to debit as its absolute value, and zero sets both sides to zero. For
                // example, -15.50 gives debit 15.50 and credit 0.
                BigDecimal big = new BigDecimal(strs[12]);
                if (big.compareTo(BigDecimal.ZERO) == 0) {
                    info.setDebitAmount(BigDecimal.ZERO);
                    info.setCreditAmount(BigDecimal.ZERO);
                } else if (big.compareTo(BigDecimal.ZERO) > 0) {
                    info.setDebitAmount(BigDecimal.ZERO);
                    info.setCreditAmount(big.abs());
                } else {
                    info.setDebitAmount(big.abs());
                    info.setCreditAmount(BigDecimal.ZERO);
                }

                // 用途，默认是“网上支付”
                info.setUseCn(ResManager.loadKDString("网上支付", "DetailImpl_8", "ebg-aqap-banks-wechat-dc", new Object[0]));
                info.setAccNo(acnt.getAccNo());
                info.setAccName(acnt.getAccName());
                info.setBankName(acnt.getBankName());

                info.setOppBankName(strs[10]);
                info.setTransType("normal");
                info.setExplanation(strs[20]);
                info.setBusType(strs[8]);
                info.setBizRefNo(strs[5]);
                // Column 22 is the fee. Its absolute value is truncated, not rounded, to two
                // places, so -0.067 becomes 0.06.
                String serviceCharge = strs[22];
                BigDecimal charge = new BigDecimal(serviceCharge);
                info.setTransferCharge(charge.abs().setScale(2, BigDecimal.ROUND_DOWN));
                //银行明细号
                String transNo = strs[5];
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("transTime", strs[0]);
                jsonObject.put("amount", strs[12]);
                jsonObject.put("transNo", transNo);
                info.setJsonMap(jsonObject.toString());
                info.setBankDetailNo(transNo);
                list.add(info);
            }
        } catch (Exception e) {
            // A failure on any row, such as too few columns or an unparsable number or time,
            // aborts the whole day, and rows already built are discarded.
            logger.error("解析微信对账单发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析微信对账单发生异常。", "DetailImpl_9", "ebg-aqap-banks-wechat-dc", new Object[0]), e);
        }
        EBBankDetailResponse ebBankDetailResponse = new EBBankDetailResponse();
        ebBankDetailResponse.setDetails(list);
        return ebBankDetailResponse;
    }

    /**
     * 资金账单不支持时段查询，只能按日查询。
     */
    public String packJNPTSH(BankDetailRequest request, String accountType) {
        // Only the start date is read; hisDetail sets start and end to the same day before each
        // call. The fields match pack's appid, mch_id, nonce_str and bill_date, without bill_type
        // or the sub-merchant ids, plus account_type.
        LocalDate startDate = request.getStartDate();
        Element root = new Element("xml");
        String accNo = request.getAcnt().getAccNo();
        Map<String, String> map = new HashMap<>();

        String appid = BankBusinessConfig.getAppId(accNo);
        if (StringUtils.isEmpty(appid)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("服务商商户APPID不能为空，请到银企云的银企账户的附加属性中进行维护。", "DetailImpl_1", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }
        JDomUtils.addChild(root, "appid", appid);
        map.put("appid", appid);
        // 必输
        String mch_id = BankBusinessConfig.getBusinessId(accNo);  // 必输
        if (StringUtils.isEmpty(mch_id)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("商户号不能为空，请到银企云的银企账户的附加属性中进行维护。", "DetailImpl_2", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }
        JDomUtils.addChild(root, "mch_id", mch_id);
        map.put("mch_id", mch_id);

        // 必输
        String nonce_str = Sequence.gen18Sequence();
        JDomUtils.addChild(root, "nonce_str", nonce_str);
        map.put("nonce_str", nonce_str);
        //账单日期，格式：yyyyMMdd
        JDomUtils.addChild(root, "bill_date", startDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        map.put("bill_date", startDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        //账户类型
        JDomUtils.addChild(root, "account_type", accountType);
        map.put("account_type", accountType);
        String key = BankBusinessConfig.getSignKey(accNo);
        // 签名密钥
        if (StringUtils.isEmpty(key)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名密钥不能为空，请到银企云的银企账户的附加属性中进行维护。", "DetailImpl_3", "ebg-aqap-banks-wechat-dc", new Object[0]));
        }
        // The map now holds exactly appid, mch_id, nonce_str, bill_date and account_type, matching
        // every element except sign, and is signed with signBySHA256.
        JDomUtils.addChild(root, "sign", RequestUtil.signBySHA256(map,key));

        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);// 转换成xml
    }

    /**
     * Reads the fund-flow reply. Unlike parse, an XML reply whose err_code is NO_BILL_EXIST gives
     * an empty list instead of an error, so a range containing days without a bill still succeeds.
     * Any other XML reply becomes a service error built from return_code, err_code and return_msg.
     */
    public EBBankDetailResponse parseJNPTSH(BankDetailRequest request, String responseStr) {
        // 没有对账单会返回
        // <xml><return_code><![CDATA[FAIL]]></return_code><err_code><![CDATA[NO_BILL_EXIST]]></err_code><return_msg><![CDATA[指定日期非结算日，无可用账单]]></return_msg></xml>
        if (responseStr.contains("<xml>")) {
            final Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
            String returnCode = root.getChildText("return_code");
            String errorCode = root.getChildText("err_code");
            String errorDesc = root.getChildText("return_msg");
            if ("NO_BILL_EXIST".equals(errorCode)) {
                return new EBBankDetailResponse(Lists.newArrayList());
            }
            String errorMsg = String.format(ResManager.loadKDString("查询微信对账单失败，微信返回状态码：%1$s，失败错误码：%2$s，错误码描述：%3$S", "DetailImpl_12", "ebg-aqap-banks-wechat-dc", new Object[0]), returnCode, errorCode, errorDesc);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        BankAcnt acnt = request.getAcnt();
        String[] result = responseStr.split("\\n");
        List<DetailInfo> list = new ArrayList<>();
        try {
            // Starting at index 1 skips the header. Reading stops at the row whose first column is
            // the fund-flow total-count label, where the summary begins, or at the end of the
            // body.
            for (int i = 1; i < result.length; i++) {
                final String[] strs = result[i].replace("`", "").split(",");
                if ("资金流水总笔数".equals(strs[0])) {
                    break;
                }
                DetailInfo info = new DetailInfo();
                // Unlike parse, full-width colons are not normalised here, so the time column must
                // already use ASCII colons.
                info.setTransDate(LocalDate.parse(strs[0], DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                info.setTransTime(LocalDateTime.parse(strs[0], DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                info.setId(Sequence.gen18Sequence()); //批次号或者序列号
                info.setCurrency(acnt.getCurrency());
                info.setBusType(strs[4]);
                BigDecimal amount = new BigDecimal(strs[6]);
                // Column 5 is the direction label. The expense label sends column 6 to debit and
                // the income label sends it to credit, with the amount taken as written. Any other
                // label throws, and the catch below rewraps that as a general parse failure with
                // the original as cause.
                String flag = strs[5];
                if ("支出".equals(flag)) {
                    info.setDebitAmount(amount);
                    info.setCreditAmount(BigDecimal.ZERO);
                } else if ("收入".equals(flag)) {
                    info.setDebitAmount(BigDecimal.ZERO);
                    info.setCreditAmount(amount);
                } else {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未知的收支类型：%s", "DetailImpl_16", "ebg-aqap-banks-wechat-dc", new Object[0]), flag));
                }

                // Column 7 is the running balance. parse sets no balance, while this parser does;
                // this parser, in turn, sets no bank version, login id, impl class or history
                // flag.
                info.setBalance(new BigDecimal(strs[7]));
                info.setAccNo(acnt.getAccNo());
                info.setAccName(acnt.getAccName());
                info.setBankName(acnt.getBankName());
                info.setExplanation(strs[9]);
                // When column 4 is the withdrawal business type and column 9 is empty, the
                // explanation falls back to the localized withdrawal text.
                if (!StringUtils.isEmpty(strs[4]) && "提现".equals(strs[4]) && StringUtils.isEmpty(strs[9])) {
                    info.setExplanation(ResManager.loadKDString("提现", "DetailImpl_17", "ebg-aqap-banks-wechat-dc", new Object[0]));
                }
                //银行明细号
                String transNo = strs[1];
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("transTime", strs[0]);
                jsonObject.put("amount", strs[6]);
                jsonObject.put("transNo", transNo);
                info.setJsonMap(jsonObject.toString());
                info.setBankDetailNo(transNo);
                list.add(info);
            }
        } catch (Exception e) {
            logger.error("解析微信对账单发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析微信对账单发生异常。", "DetailImpl_9", "ebg-aqap-banks-wechat-dc", new Object[0]), e);
        }
        return new EBBankDetailResponse(list);
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        // Points the factory at the order-statement path before the superclass builds the
        // connection; queryJNPTSH does not use this and opens its own HTTP client instead.
        String serviceUri = "/pay/downloadbill";
        factory.setUri(serviceUri);
        IConnection connection = super.getConnection(factory);
        return connection;
    }


    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "wechat_detail";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("下载微信对账单并解析成交易明细入库。", "DetailImpl_10", "ebg-aqap-banks-wechat-dc", new Object[0]);
    }

    /**
     * Same-day detail is refused outright; details are only available through hisDetail, which
     * downloads a statement for each past day.
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("微信不支持查询当天的交易明细。", "DetailImpl_11", "ebg-aqap-banks-wechat-dc", new Object[0]));
    }

}
