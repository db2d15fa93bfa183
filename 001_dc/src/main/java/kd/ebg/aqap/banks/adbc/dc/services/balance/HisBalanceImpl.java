/*
 * Builds and parses one account's historical balance query, one day per request, paging through
 * the requested date range. pack sends only the request's start date, and parse then moves that
 * start date forward one day, so the start date acts as the paging cursor shared between the two.
 * parse checks the reply header's response code before getBalance pulls the balance and date out
 * of the XML body. Because getBalance reads the start date as its fallback balance date, parse
 * sets it back to the queried day while getBalance runs and restores the advanced cursor
 * afterwards.
 */
package kd.ebg.aqap.banks.adbc.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 历史余额  支持分页
 *
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalanceImpl.class);

    /**
     * Paging is always on; parse decides the last page by comparing the cursor date with the end
     * date.
     */
    @Override
    public boolean isSupportPage(BankBalanceRequest request) {
        return true;
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "eb.qry.039.1";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }


    @Override
    public int queryDays() {
        return 1;
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // Only the start date goes into the body. After each reply parse moves it forward one day,
        // so the next call packs the following day of the range.
        LocalDate searchDate = bankBalanceRequest.getStartDate();
        String body = createBody(bankBalanceRequest.getAcnt().getAccNo(), searchDate);
        String bodyLen = Packer.getLength(body);
        // The header carries the same business code as the body's namespace, plus the body length
        // computed by Packer.getLength.
        String header = Packer.createHeadMessage("eb.qry.039.1", bodyLen,null);
        String reqMsg = header + body;
        return reqMsg;

    }
    private String createBody(String accountNo, LocalDate date) {
        // 获取字符集
        String encoding = RequestContextUtils.getCharset();
        StringBuilder sbBody = new StringBuilder();
        sbBody.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\r\n");
        sbBody.append("<Document xmlns=\"").append("eb.qry.039.1").append("\">\r\n");
        sbBody.append("<InqAccount>");
        sbBody.append("<Account>").append(accountNo).append("</Account>");
        sbBody.append("<Date>").append(LocalDateUtil.formatDate(date, "yyyy-MM-dd")).append("</Date>");
        sbBody.append("</InqAccount>");
        sbBody.append("</Document>");
        return sbBody.toString();

    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        // 获取分页查询的当前游标
        LocalDate searchDate = rqst.getStartDate();
        // Example with a three-day range D to D+2: the first reply moves the start to D+1, the
        // second to D+2, and the third finds start equal to end and flags the last page without
        // advancing.
        if (searchDate.isEqual(rqst.getEndDate())) {
            setLastPage(true);
        } else {
            rqst.setStartDate(searchDate.plusDays(1));
        }
        // The account is set on the single BalanceInfo before the reply is checked, so an empty
        // reply still yields an entry carrying the account and the error text.
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();
        BankAcnt bankAcnt = rqst.getAcnt();
        // 创建响应对象，将银行账户信息设置到响应对象中
        BalanceInfo balanceInfo = new BalanceInfo();
        setBankAcnt(balanceInfo, bankAcnt);
        List<BalanceInfo> lists = new ArrayList<>(1);
        lists.add(balanceInfo);
        bankBalanceResponse.setBalances(lists);
        if (StringUtils.isEmpty(rspStr)) {
            logger.info("返回报文为空");
            balanceInfo.setError(ResManager.loadKDString("返回报文为空", "TodayBalanceParser_0", "ebg-aqap-banks-adbc-dc"));
        }
        // 解析返回报文的报文头，判断是否成功
        BankResponse bankResponse = Parser.parseResponse(rspStr);
        // Only "S0000" counts as success; any other code is logged and thrown as a service
        // exception built from the bank's code and message.
        if (("S0000").equals(bankResponse.getResponseCode())) {
            // 从返回报文body体中解析出余额等信息
            LocalDate nextDate = rqst.getStartDate();
            rqst.setStartDate(searchDate);
            try {
                getBalance(rspStr, balanceInfo, rqst);
            } finally {
                rqst.setStartDate(nextDate);
            }
            setBankCurrency(balanceInfo, rqst.getBankCurrency());
            return bankBalanceResponse;
        } else {
            logger.info("本次余额查询返回了非正常的返回码：{}; 返回码描述：{}", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage()));

        }
    }

    /**
     * Cuts the reply after the first "}\r\n", which ends the header. If that marker is absent,
     * indexOf gives -1 and the whole string is kept.
     */
    public void getBalance(String rspStr, BalanceInfo balanceInfo, BankBalanceRequest rqst)  {
        // 先按照body中个的接口对象的命名空间中的一个 "}\r\n" 做切割，提取body的数据
        int index = rspStr.indexOf("}\r\n");
        String body = rspStr.substring(index + 1);
        // 从body中提取命名空间
        String namespace = body.substring(body.indexOf(" xmlns="), body.indexOf("\">") + 1);
        // 从body中剔除命名空间
        String context = body.replace(namespace, "");
        // 将string转为element对象
        Element bankDate = JDomUtils.string2Root(context, RequestContextUtils.getCharset());
        // 取余额应答Element对象
        Element accountBalance = bankDate.getChild("AccountBalance");
        // 从element对象中取出各个节点的值
        String hisBalance = accountBalance.getChildTextTrim("Hisbalance");
        // The single Hisbalance value serves as both the current and the available balance below.
        String hisDate = accountBalance.getChildTextTrim("Hisdate");
        String account = accountBalance.getChildTextTrim("Account");

        // Matches the reply's account number against a list holding only the account already set
        // on this BalanceInfo.
        setBankAcnt(balanceInfo, Lists.newArrayList(balanceInfo.getBankAcnt()),account);
        setCurrentBalance(balanceInfo, hisBalance);
        setAvailableBalance(balanceInfo, hisBalance);
        if (StringUtils.isNotEmpty(hisDate)) {
            // Keeps digits only, so a dashed yyyy-MM-dd date becomes yyyyMMdd; appending 235959
            // then fits the yyyyMMddHHmmss pattern.
            hisDate = hisDate.replaceAll("[^0-9]", "");
            // 不要小时分秒的字段就补充一个固定时间
            setBalanceDateTime(balanceInfo, hisDate + "235959", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        } else {
                // When the reply has no date, 23:59:59 of the request's start date is used. The
                // start date is set back to the queried day by parse while this runs.
                setBalanceDateTime(balanceInfo, rqst.getStartDate().atTime(23,59,59));
            }
        }

    }
