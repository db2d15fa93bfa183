/*
 * Parses the bank's XML history-detail reply into one DetailInfo for each opResult entry under
 * opRep/opResultSet. Once parseHeader confirms code "000000", each entry's fields are copied, with
 * own-account columns taken from the request. Amounts are divided by 100, and the raw element goes
 * to MatchRule to attach a JSON map. The first entry with a missing or unparsable date throws a
 * service exception, so the caller gets either every entry or none.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Parser;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisDetailParser {
    public static List<DetailInfo> parseHisDetail(BankDetailRequest rqst, String rsp) throws EBServiceException {
        List<DetailInfo> details = new ArrayList<>(16);
        Element root = JDomUtils.string2Root(rsp, RequestContextUtils.getCharset());
        Element opRep = root.getChild("opRep");
        BankResponse bankRsp = OCBC_DC_Parser.parseHeader(opRep);
        // A non-"000000" code throws a service exception whose message joins the bank code and
        // message with a space.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("历史明细查询失败 :%1$s。", "HisDetailParser_3", "ebg-aqap-banks-ocbc-dc", new Object[0]), StringUtils.catWithSpace(new String[]{bankRsp.getResponseCode(), bankRsp.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element resultSet = opRep.getChild("opResultSet");
        List<Element> list = resultSet.getChildren("opResult");
        // No opResult children gives an empty list rather than an error.
        if ((null == list) || (list.size() <= 0)) {
            return details;
        }
        for (int i = 0; i < list.size(); i++) {
            Element listElement = list.get(i);
            String SZFX = listElement.getChildTextTrim("SZFX");
            String JYBZ = listElement.getChildTextTrim("JYBZ");
            String JFJE = listElement.getChildTextTrim("JFJE");
            String DFJE = listElement.getChildTextTrim("DFJE");
            String DFZH = listElement.getChildTextTrim("DFZH");
            String DFHM = listElement.getChildTextTrim("DFHM");
            String DFWD = listElement.getChildTextTrim("DFWD");
            String ZHYE = listElement.getChildTextTrim("ZHYE");
            String JYRQ = listElement.getChildTextTrim("JYRQ");
            String JYSJ = listElement.getChildTextTrim("JYSJ");
            String BEIZ = listElement.getChildTextTrim("BEIZ");

            DetailInfo detail = new DetailInfo();
            detail.setCurrency(JYBZ);
            // The running balance is optional. "500" becomes 5.00, and ROUND_UP applies only to
            // digits past two decimal places.
            if (StringUtils.isNotEmpty(ZHYE)) {
                detail.setBalance(new BigDecimal(ZHYE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
            }
            // Remarks that contain the _KD_ marker are split by BizNoUtil: the id goes to
            // payBankDetailSeqID and the remaining text becomes the explanation. Other remarks,
            // including empty ones, are kept whole.
            if ((StringUtils.isNotEmpty(BEIZ)) && (BEIZ.indexOf("_KD_") != -1)) {
                String id = BizNoUtil.getId(BEIZ);
                String msg = BizNoUtil.getMsg(BEIZ);
                detail.setPayBankDetailSeqID(id);
                detail.setExplanation(msg);
            } else {
                detail.setExplanation(BEIZ);
            }
            // Account number, name and bank name come from the request account. Nothing in the
            // entry is compared against them.
            detail.setAccNo(rqst.getAcnt().getAccNo());
            detail.setAccName(rqst.getAcnt().getAccName());
            detail.setBankName(rqst.getAcnt().getBankName());
            detail.setOppAccNo(DFZH);
            detail.setOppAccName(DFHM);
            detail.setOppBankName(DFWD);
            // JYRQ is required because both the transaction date and the transaction time are
            // built from it.
            if (StringUtils.isEmpty(JYRQ)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的'交易日期'为空,无法确定交易明细的交易时间.", "HisDetailParser_1", "ebg-aqap-banks-ocbc-dc", new Object[0]));
            }
            try {
                detail.setTransDate(LocalDate.parse(JYRQ, DateTimeFormatter.ofPattern("yyyyMMdd")));
                // JYRQ in yyyyMMdd is joined with JYSJ in HHmmss, so a JYSJ of "093015" gives
                // 09:30:15 on that day. An empty JYSJ falls back to midnight by appending
                // "000000".
                if (!StringUtils.isEmpty(JYSJ)) {
                    detail.setTransTime(LocalDateTime.parse(JYRQ + JYSJ, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                } else {
                    detail.setTransTime(LocalDateTime.parse(JYRQ + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }
            } catch (Exception e) {
                // Any date or time parse failure is rethrown as a service exception carrying the
                // parser's message and the original cause.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("当日明细查询：交易时间格式异常.%1$s。", "HisDetailParser_4", "ebg-aqap-banks-ocbc-dc", new Object[0]), new Object[]{e.getMessage()}), e);
            }
            // SZFX picks the side. C takes DFJE as the credit and D takes JFJE as the debit, each
            // divided by 100, with the other side set to 0.00. The chosen amount field must hold a
            // number for new BigDecimal to succeed. Any other SZFX leaves both amounts unset.
            if ("C".equalsIgnoreCase(SZFX)) {
                detail.setCreditAmount(new BigDecimal(DFJE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
                detail.setDebitAmount(new BigDecimal("0.00"));
            } else if ("D".equalsIgnoreCase(SZFX)) {
                detail.setDebitAmount(new BigDecimal(JFJE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
                detail.setCreditAmount(new BigDecimal("0.00"));
            }
            // MatchRule receives the whole opResult element, not just the fields read above.
            String json = MatchRule.getInstance().getDetailJsonWithStructuredData(listElement);
            detail.setJsonMap(json);
            details.add(detail);
        }
        return details;
    }
}
