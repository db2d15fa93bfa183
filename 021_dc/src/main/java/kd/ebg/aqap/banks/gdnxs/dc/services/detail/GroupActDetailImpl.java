/*
 * Queries group-account transaction details page by page with transaction code B2EGroupActTrsQry
 * and converts each reply row into a DetailInfo. pack and getDetailRequestBody build a paged
 * request made of a start record and a page size of 20, and configFactory points at the group
 * endpoint. parse reads the reply code and counts, then calls judgeLastPage to update the
 * inherited paging state. It then maps each row, adding the transaction date to the match string
 * before deriving receipt numbers. match selects this class only when group-account detail is
 * chosen.
 */
package kd.ebg.aqap.banks.gdnxs.dc.services.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.DateUtils;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Packer;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class GroupActDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    EBGLogger logger = EBGLogger.getInstance().getLogger(GroupActDetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element ebank_root = new Element("Message");
        String currentPage = getCurrentPage();
        // A current page of "0" means the first request, which starts at record 1; otherwise the
        // value is the start record left by judgeLastPage.
        int page = currentPage.equals("0") ? 1 : Integer.parseInt(currentPage);
        JDomUtils.addChild(ebank_root, GDNXS_Packer.buildHead(this.getBizCode(), Sequence.gen18Sequence()));
        // The page size "20" must match the step and threshold used in judgeLastPage.
        Element body = this.getDetailRequestBody(bankDetailRequest, page + "", "20");
        JDomUtils.addChild(ebank_root, body);
        /*
         * 转String
         */
        String rqstStr = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        return rqstStr;
    }

    private Element getDetailRequestBody(BankDetailRequest request, String pageTag, String page) {
        Element body = new Element("Body");
        JDomUtils.addChild(body, "AcNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "BeginDate", DateUtils.getDate(request.getStartDate()));
        JDomUtils.addChild(body, "EndDate", DateUtils.getDate(request.getEndDate()));
        // 分页：起始条数与每页条数
        JDomUtils.addChild(body, "BeginNo", pageTag);
        JDomUtils.addChild(body, "RecordNum", page);
        return body;
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String resp) {
        // Starts as last page so the zero-total return and the failure exception end paging; only
        // judgeLastPage may set it to false.
        this.setLastPage(true);
        List<DetailInfo> result = new ArrayList<>(1);
        Element head = JDomUtils.string2Root(resp, RequestContextUtils.getCharset());
        BankResponse bankResponse = GDNXS_Parser.parserCommonInfo(head);
        // Tracks receipt numbers seen in this reply only, so duplicate suffixes start again with
        // each page.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        Element body = head.getChild("Body");
        if ("000000".equals(bankResponse.getResponseCode())) {
            Element lists = body.getChild("List");
            String count = body.getChildText("TotalCount");
            String recordCount = body.getChildText("RecordCount");
            // A zero total returns an empty list before any change to the paging state.
            Integer TotleCount = Integer.parseInt(count);
            if (TotleCount == 0) {
                return new EBBankDetailResponse(result);
            }
            judgeLastPage(recordCount, count);

            List<Element> list = lists.getChildren("Map");
            for (Element row : list) {
                //主机流水号
                String hostJnlNo = row.getChildTextTrim("HostJnlNo");
                DetailInfo info = new DetailInfo();
                info.setAccNo(bankDetailRequest.getAcnt().getAccNo());
                info.setBankDetailNo(hostJnlNo);
                //交易日期
                String transDate = row.getChildTextTrim("TransDate");
                //交易时间
                String transTime = StringUtils.isEmpty(row.getChildTextTrim("TransTime")) ? "000000" : row.getChildTextTrim("TransTime");
                // Transaction date and time are set only when TransDate is present; the joined
                // text must be fourteen digits in yyyyMMddHHmmss order, or LocalDateTime.parse
                // throws.
                if (StringUtils.isNotEmpty(transDate)) {
                    info.setTransDate(LocalDateUtil.parserDate(transDate));
                    info.setTransTime(LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }
                //交易金额
                String amount = row.getChildTextTrim("Amount");
                // An empty Amount leaves both amounts unset.
                if (StringUtils.isNotEmpty(amount)) {
                    BigDecimal judge = new BigDecimal(amount);
                    // Zero and positive amounts count as credit; a negative one such as "-80.5"
                    // becomes debit 80.5 with credit 0.
                    if (judge.compareTo(BigDecimal.ZERO) >= 0) {
                        info.setCreditAmount(judge);
                        info.setDebitAmount(BigDecimal.ZERO);
                    } else {
                        info.setDebitAmount(judge.abs());
                        info.setCreditAmount(BigDecimal.ZERO);
                    }
                }
                //交易网点名称
                String deptName = row.getChildTextTrim("DeptName");
                // The transacting branch name fills bankName, while PeerDeptId fills the
                // counterparty bank name.
                info.setBankName(deptName);
                //对方金融机构名称
                String peerDeptId = row.getChildTextTrim("PeerDeptId");
                info.setOppBankName(peerDeptId);
                //账户余额
                String balance = row.getChildTextTrim("Balance");
                // The balance is parsed directly and only when present; otherwise it is left
                // unset.
                if (StringUtils.isNotEmpty(balance)) {
                    info.setBalance(new BigDecimal(balance));
                }
                //对方账号
                String peerAcNo = row.getChildTextTrim("PeerAcNo");
                info.setOppAccNo(peerAcNo);
                //对方账户名称
                String peerAcName = row.getChildTextTrim("PeerAcName");
                info.setOppAccName(peerAcName);
                //币种
                String currency = row.getChildTextTrim("Currency");
                // The currency is taken from each row rather than from the request.
                info.setCurrency(currency);
                //摘要
                String summary = row.getChildTextTrim("Summary");
                info.setExplanation(summary);
                //回单匹配串
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
                // The row's match string gets TransactionDate added and is serialised again, so
                // both the stored JSON and the receipt number include the date.
                if(StringUtils.isNotEmpty(jsonStr)) {
                    JSONObject jsonObject = JSON.parseObject(jsonStr);
                    // 补充交易日期到匹配串
                    jsonObject.put("TransactionDate", transDate);
                    jsonStr = jsonObject.toJSONString();
                }
                String receiptNo = MatchRule.getInstance().getReceiptNo(bankDetailRequest.getAcnt().getAccNo(), transDate, jsonStr);
                // A receipt number repeated in this reply gets a suffix: the second occurrence
                // gets "-0001" and the third "-0002", while the first keeps the plain number.
                if (countMap.containsKey(receiptNo)) {
                    int countInt = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, countInt);
                    receiptNo = receiptNo + "-" + String.format("%04d", countInt);
                } else {
                    countMap.put(receiptNo, 0);
                }
                info.setReceiptNo(receiptNo);
                info.setJsonMap(jsonStr);
                result.add(info);
            }
            return new EBBankDetailResponse(result);
        } else {
            // Any code other than "000000" throws a fixed failure message that does not include
            // the bank's own text.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易明细查询失败", "", "ebg-receipt-banks-gdnxs-dc", new Object[0]));
        }
    }


    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EGroupActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * The group endpoint path carries the userPassword bank parameter, with SIGDATA=0.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        StringBuilder sb = new StringBuilder();
        sb.append("/eweb/B2EGroupActTrsQry.do?")
                .append("userPassword=").append(RequestContextUtils.getParameter().getBankParameter("userPassword"))
                .append("&SIGDATA=0");
        factory.setUri(sb.toString());
    }

    /**
     * Sets the paging state after each reply. With TotalCount 30: start 1 returns 20 rows and 21
     * <= 30, so the next start is 21; start 21 returns 10 rows, fewer than 20, so paging stops.
     */
    private void judgeLastPage(String recordCount, String totalCount) {
        // Missing counts end paging because no decision can be made.
        if (StringUtils.isEmpty(recordCount) || StringUtils.isEmpty(totalCount)) {
            logger.info("银行返回参数recordCount为{},totalCount为{}，无法判断末页", recordCount, totalCount);
            this.setLastPage(true);
            return;
        }
        int recordCountPage = Integer.parseInt(recordCount);
        int totalCountPage = Integer.parseInt(totalCount);
        if (recordCountPage < 20) {
            this.setLastPage(true);
            return;
        } else {
            String currentPage = getCurrentPage();
            // 与pack一致：首页起始条数为1
            int currentPageCount = "0".equals(currentPage) ? 1 : Integer.parseInt(currentPage);
            // A full page ends paging when the next start would exceed the total, e.g. total 20 at
            // start 1 gives 21 > 20.
            if (currentPageCount + 20 <= totalCountPage) {
                logger.info("未查询完");
                this.setLastPage(false);
                this.setCurrentPage(currentPageCount + 20);
            } else {
                this.setLastPage(true);
            }
        }
    }

    /**
     * Chosen only when group-account detail is configured, which is the reverse of
     * DetailImpl.match.
     */
    @Override
    public boolean match(BankDetailRequest request) {
        // 使用组账户明细
        return BankBusinessConfig.isChooseGroupDetail();
    }
}
