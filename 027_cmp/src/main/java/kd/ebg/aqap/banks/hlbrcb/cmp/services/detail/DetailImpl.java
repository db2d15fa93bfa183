/*
 * Builds the transaction-detail query (code 100003) for one account, currency and date range, then
 * turns the bank's reply into DetailInfo records. The reply XML carries only a status code and a
 * file name. parse fetches that file's content through DetailFileProxy, splits it into lines and
 * reads each line as one fixed-width record with BytesReaderHelper. Building, reading and
 * re-encoding all use the request context charset from RequestContextUtils.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.DetailFileProxy;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.EncodingUtil;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.aqap.common.utils.BytesReaderHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The same pack and parse pair serves both the current-day (IDetail) and the historical
 * (IHisDetail) detail query.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Both dates are formatted as eight-digit yyyyMMdd strings and are used without a null check,
     * so the request must carry both a start date and an end date.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // 获得账号
        BankAcnt acnt = bankDetailRequest.getAcnt();
        // Root
        Element root = Packer.createRoot("100003");

        // Body
        Element body = JDomUtils.addChild(root, "Body");
        // 账号
        JDomUtils.addChild(body, "AcctNo", acnt.getAccNo());
        // 币种
        JDomUtils.addChild(body, "Currency", bankDetailRequest.getBankCurrency());

        // 开始日期
        LocalDate startDate = bankDetailRequest.getStartDate();
        // 结束日期
        LocalDate endDate = bankDetailRequest.getEndDate();
        // 开始日期
        JDomUtils.addChild(body, "BeginDate", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // 结束日期
        JDomUtils.addChild(body, "EndDate", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        // 返回xml串
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String respXml) {

        // 获得账号
        BankAcnt acnt = bankDetailRequest.getAcnt();

        //根节点
        Element root = JDomUtils.string2Root(respXml, RequestContextUtils.getCharset());
        // Head节点
        Element head = root.getChild("Head");

        //交易返回码
        String respCode = head.getChildTextTrim("RspCode");
        //交易返回信息
        String respInfo = head.getChildTextTrim("RspMsg");

        //银行返回错误信息
        if (!"000000".equalsIgnoreCase(respCode)) {
            // Any code other than "000000" (case-insensitive) aborts the whole parse.
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询交易明细失败，银行返回状态码:%1$s，错误信息:%2$s。", "DetailImpl_4", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), respCode, respInfo));
        }

        // Body节点
        Element body = root.getChild("Body");

        // The file name is passed to the proxy exactly as trimmed from the reply, with no
        // emptiness check.
        String fileName = body.getChildTextTrim("FileName");

        DetailFileProxy detailFileProxy = new DetailFileProxy();

        String fileContent = "";
        // 通过金蝶代理程序获取文件内容
        try {
            // Any exception from the proxy is logged and rethrown as a service exception, so a
            // file that cannot be fetched fails the whole query instead of giving an empty result.
            fileContent = detailFileProxy.getContent(fileName);
        } catch (Exception e) {
            logger.error("从金蝶代理程序获取交易明细文件发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[查询交易明细]获取文件失败。", "DetailImpl_1", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), e);
        }

        // 交易明细集合，可以有多条
        List<DetailInfo> details = new ArrayList<>(1);
        String[] lines = null;
        // split2Lines declares IOException, so this second failure point gets its own message.
        try {
            // 解析串，将字符串以行进行切割放进字符串数组中
            lines = StringUtils.split2Lines(fileContent);
        } catch (IOException e1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析文件出错，读取行失败。", "DetailImpl_2", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), e1);
        }

        // 交易明细中循环报文
        if (lines == null || lines.length < 1) {
            // An empty or null line array gives a successful response with an empty detail list.
            return new EBBankDetailResponse(details);
        }

        // Each line yields exactly one DetailInfo, kept in file order. Account number, name and
        // bank name come from the request, not from the file.
        for (String line : lines) {
            // 每行一条明细
            DetailInfo detail = new DetailInfo();
            detail.setAccNo(acnt.getAccNo());
            detail.setAccName(acnt.getAccName());
            detail.setBankName(acnt.getBankName());

            String encoding = RequestContextUtils.getCharset();

            // The line is turned back into bytes in the context charset so the reader can step
            // through the fixed-width layout.
            byte[] recieveBytes = EncodingUtil.encode(line, encoding);

            // Reads must stay in this exact order and width. Every discarded read still advances
            // the position, so dropping or resizing one shifts every later field. Start positions:
            // date 3, transNo 13, subTransNo 21, currency 27, amount 31, debit/credit flag 46,
            // balance 47, opposite account 207, opposite name 235, remark 302. The record ends at
            // 601.
            BytesReaderHelper reader = new BytesReaderHelper(recieveBytes, encoding);

            //账号有效标志
            reader.read(2);
            //银行账号标志
            reader.read(1);

            //交易日期
            String date = reader.read(10);
            //交易流水
            String transNo = reader.read(8);
            //子交易流水
            String subTransNo = reader.read(6);

            //交易日期
            try {
                // A bad date aborts the whole file with a service exception, not just this line.
                LocalDate txDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd"));
                detail.setTransDate(txDate);
                // The file has no time of day, so the transaction time is the transaction date at
                // midnight.
                detail.setTransTime(LocalDateTime.parse(date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            } catch (Exception e) {
                logger.error("解析交易日期失败", e);
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析交易日期失败。", "DetailImpl_3", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), e);
            }

            //币种
            String currency = reader.read(3);
            // The three-character currency code is stored as read, with no mapping.
            detail.setCurrency(currency);

            //钞汇标识
            reader.read(1);

            //交易金额
            String amountStr = reader.read(15);
            //借贷标志
            String isCreditStr = reader.read(1);
            // Amounts are in cents, so they are divided by 100: "000000000012345" gives 123.45.
            // The opposite side is set to 0.00. A flag other than C or D leaves both amounts
            // unset.
            if ("C".equals(isCreditStr)) {
                detail.setCreditAmount(BigDecimalHelper.div(amountStr, "100"));
                detail.setDebitAmount(new BigDecimal("0.00"));
            } else if ("D".equals(isCreditStr)) {
                detail.setDebitAmount(BigDecimalHelper.div(amountStr, "100"));
                detail.setCreditAmount(new BigDecimal("0.00"));
            }

            //交易余额
            String balanceStr = reader.read(15);
            // The balance is also in cents and is set only when the field is non-empty.
            if (!StringUtils.isEmpty(balanceStr)) {
                detail.setBalance(BigDecimalHelper.div(balanceStr, "100"));
            }

            //授权标志
            reader.read(1);
            //事后监管标识
            reader.read(5);
            //监管机构
            reader.read(40);
            //监管标识文件号
            reader.read(5);
            //用途
            reader.read(40);
            //业务参考号
            reader.read(1);
            //交易渠道
            reader.read(3);
            //交易附言
            reader.read(32);
            //柜员号
            reader.read(6);
            //交易机构号
            reader.read(6);
            //科目代码
            reader.read(6);
            //对方账号
            String oppAcntNumber = reader.read(22);
            detail.setOppAccNo(oppAcntNumber);
            //对方账号行号
            reader.read(6);
            //对方账号名称
            String oppAcntName = reader.read(62);
            detail.setOppAccName(oppAcntName);
            //审查机构
            reader.read(2);
            //附言代码
            reader.read(3);
            //备注
            String explanation = reader.read(42);
            detail.setExplanation(explanation);
            //票据用途
            reader.read(1);
            //存疑标志
            reader.read(256);

            // The raw date, flag, unscaled amount string and both serial numbers are kept as a
            // JSON string alongside the parsed values.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("transDate", date);
            jsonObject.put("dcFlag", isCreditStr);
            jsonObject.put("amount", amountStr);
            jsonObject.put("transNo", transNo);
            jsonObject.put("subTransNo", subTransNo);
            detail.setJsonMap(jsonObject.toString());

            // Only the main serial number becomes the bank detail number. The sub-serial survives
            // only in the JSON map.
            detail.setBankDetailNo(transNo);

            //add
            details.add(detail);
        }

        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Matches the transaction code written into the root by pack.
        return "100003";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
