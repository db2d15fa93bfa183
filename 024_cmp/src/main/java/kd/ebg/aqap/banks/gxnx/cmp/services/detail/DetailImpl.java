/*
 * Queries one account's transactions page by page with CBE006 and maps each opResult row to a
 * DetailInfo. pack sends "CBE006|#" plus a body built from the current page value, which is a
 * record start position, not a page number. parse first checks the head and converts the rows. It
 * then either advances the start position and clears the last-page flag, or leaves the flag set so
 * paging stops.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.HttpAccessUtil;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * CBE006 对公账户交易明细查询，按 turnPageBgnPos 翻页，每页 20 条；opRep/opResult/turnPageTotalNum 为总笔数，
 * 明细在 opRep/opResultSet/opResult：transferDate、transferTime、hostSeqNb、oppositeAccount、
 * oppositeAccountName、oppositeBankName、cdFlag（D 借 C 贷）、payAmount、balance、remark。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public void configFactory(ConnectionFactory factory) {
        HttpAccessUtil.configFactory(factory);
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String getFirstPageTag() {
        // Start position of the first request. parse adds each page's row count to it, so it must
        // stay a value that parses as an integer.
        return "1";
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return HttpAccessUtil.buildRequest(getBizCode(), Packer.packDetail(bankDetailRequest, getCurrentPage()));
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        // Last page is the default, so an empty page or a missing total ends paging. Only the
        // check at the end of this method clears the flag.
        setLastPage(true);
        BankResponse head = Parser.parseHead(rspStr);
        // A non-success head aborts the whole query with the bank's code and message, before the
        // body is decoded.
        if (!Parser.isSuccess(head)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细异常，银行返回错误码:%1$s 错误信息:%2$s。",
                    "DetailImpl_0", "ebg-aqap-banks-gxnx-cmp"), head.getResponseCode(), head.getResponseMessage()));
        }
        Element opRep = Parser.parseOpRep(rspStr);
        String accNo = bankDetailRequest.getAcnt().getAccNo();
        List<Element> rows = Parser.getResultSet(opRep);
        List<DetailInfo> details = new ArrayList<>(rows.size());
        for (Element row : rows) {
            DetailInfo detail = new DetailInfo();
            detail.setAccNo(accNo);
            detail.setCurrency(bankDetailRequest.getBankCurrency());
            String transferDate = JDomUtils.getChildText(row, "transferDate");
            String transferTime = JDomUtils.getChildText(row, "transferTime");
            detail.setTransDate(LocalDate.parse(transferDate, DateTimeFormatter.BASIC_ISO_DATE));
            // An empty transferTime falls back to midnight on transferDate. Otherwise the yyyyMMdd
            // date and the HHmmss time are joined, so time 101112 gives 10:11:12.
            detail.setTransTime(StringUtils.isEmpty(transferTime) ? detail.getTransDate().atStartOfDay()
                    : LocalDateTime.parse(transferDate + transferTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            detail.setOppAccNo(JDomUtils.getChildText(row, "oppositeAccount"));
            detail.setOppAccName(JDomUtils.getChildText(row, "oppositeAccountName"));
            detail.setOppBankName(JDomUtils.getChildText(row, "oppositeBankName"));
            // payAmount is required: text that is not a number makes this constructor throw, which
            // fails the whole page.
            BigDecimal amount = new BigDecimal(JDomUtils.getChildText(row, "payAmount"));
            String cdFlag = JDomUtils.getChildText(row, "cdFlag");
            // Flags are compared ignoring case, so "d" and "c" are accepted, and the unused side
            // is set to zero rather than left empty. Any other flag throws and fails the whole
            // page, whereas a missing balance below is simply skipped.
            if ("D".equalsIgnoreCase(cdFlag)) {
                detail.setDebitAmount(amount);
                detail.setCreditAmount(BigDecimal.ZERO);
            } else if ("C".equalsIgnoreCase(cdFlag)) {
                detail.setDebitAmount(BigDecimal.ZERO);
                detail.setCreditAmount(amount);
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志cdFlag为%s，期待D或C。",
                        "DetailImpl_1", "ebg-aqap-banks-gxnx-cmp"), cdFlag));
            }
            String balance = JDomUtils.getChildText(row, "balance");
            if (!StringUtils.isEmpty(balance)) {
                detail.setBalance(new BigDecimal(balance));
            }
            detail.setExplanation(JDomUtils.getChildText(row, "remark"));
            String hostSeqNb = JDomUtils.getChildText(row, "hostSeqNb");
            detail.setBankDetailNo(hostSeqNb);
            // 明细唯一性及流水号规则读取的字段：accNo、transferDate、hostSeqNb、oppositeAccount、payAmount
            JSONObject json = new JSONObject();
            json.put("accNo", accNo);
            json.put("transferDate", transferDate);
            json.put("hostSeqNb", hostSeqNb);
            json.put("oppositeAccount", detail.getOppAccNo());
            // toPlainString keeps the amount out of exponent form in the JSON map.
            json.put("payAmount", amount.toPlainString());
            // transDate repeats transferDate under a second key.
            json.put("transDate", transferDate);
            detail.setJsonMap(json.toJSONString());
            details.add(detail);
        }
        // 本页起始位置 + 本页笔数 - 1 未到总笔数时还有下一页
        int begin = Integer.parseInt(getCurrentPage());
        String total = JDomUtils.getChildText(opRep.getChild("opResult"), "turnPageTotalNum");
        // Example with a total of 45 and 20 rows per page: start 1 gives 1+20-1=20<45, so the next
        // start is 21. Start 21 gives 40<45, so the next start is 41. Start 41 with 5 rows gives
        // 45, which is not below 45, so paging stops. An empty page also stops paging even when
        // the total is larger.
        if (!StringUtils.isEmpty(total) && !rows.isEmpty() && begin + rows.size() - 1 < Integer.parseInt(total.trim())) {
            setCurrentPage(begin + rows.size());
            setLastPage(false);
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBE006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公账户交易明细查询", "DetailImpl_2", "ebg-aqap-banks-gxnx-cmp");
    }
}
