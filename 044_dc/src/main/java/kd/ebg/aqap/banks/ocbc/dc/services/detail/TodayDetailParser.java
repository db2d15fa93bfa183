/*
 * Builds DetailInfo records from the bank's XML reply to a same-day detail query, one for each
 * opResult under opRep/opResultSet. The header code must be "000000" before any entry is read.
 * Each entry contributes currency, an optional balance, remark, counterparty fields and a
 * date/time. Amounts are divided by 100, and own-account fields are filled from the request. A bad
 * or missing date in any entry aborts the whole call.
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

public class TodayDetailParser
{
  public static List<DetailInfo> parseTodayDetail(BankDetailRequest rqst, String rsp)
    throws EBServiceException
  {
    List<DetailInfo> details = new ArrayList<>(16);
    Element root = JDomUtils.string2Root(rsp, RequestContextUtils.getCharset());
    Element opRep = root.getChild("opRep");
    BankResponse bankRsp = OCBC_DC_Parser.parseHeader(opRep);
    // Failure codes throw with the code and message joined by a space, so nothing is returned.
    if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
      String errorMsg = String.format(ResManager.loadKDString("当日明细查询失败 :%1$s。", "TodayDetailParser_3", "ebg-aqap-banks-ocbc-dc", new Object[0]), 
        StringUtils.catWithSpace(new String[] { bankRsp.getResponseCode(), bankRsp.getResponseMessage() }));
      throw EBExceiptionUtil.serviceException(errorMsg);
    }
    Element opResultSet = opRep.getChild("opResultSet");
    List<Element> list = opResultSet.getChildren("opResult");
    // An empty opResultSet yields an empty list.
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
      // ZHYE may be absent, in which case no balance is set. Otherwise "2050" gives 20.50, and any
      // extra decimals round away from zero.
      if (StringUtils.isNotEmpty(ZHYE)) {
          detail.setBalance(new BigDecimal(ZHYE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
      }

      // A remark holding _KD_ is split by BizNoUtil into an id, stored in payBankDetailSeqID, and
      // the text kept as the explanation. Any other remark is used as is.
      if ((StringUtils.isNotEmpty(BEIZ)) && (BEIZ.indexOf("_KD_") != -1))
      {
        String id = BizNoUtil.getId(BEIZ);
        String msg = BizNoUtil.getMsg(BEIZ);
        detail.setPayBankDetailSeqID(id);
        detail.setExplanation(msg);
      }
      else
      {
        detail.setExplanation(BEIZ);
      }
      // The entry carries no own-account data here, so the request account supplies number, name
      // and bank name.
      detail.setAccNo(rqst.getAcnt().getAccNo());
      detail.setAccName(rqst.getAcnt().getAccName());
      detail.setBankName(rqst.getAcnt().getBankName());
      detail.setOppAccNo(DFZH);
      detail.setOppAccName(DFHM);
      detail.setOppBankName(DFWD);

      // Without JYRQ neither the date nor the time can be formed, so the parse stops here.
      if (StringUtils.isEmpty(JYRQ))
      {
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的'交易日期'为空,无法确定交易明细的交易时间.", "TodayDetailParser_1", "ebg-aqap-banks-ocbc-dc", new Object[0]));
      }
      try
      {
          detail.setTransDate(LocalDate.parse(JYRQ, DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The date JYRQ (yyyyMMdd) plus JYSJ (HHmmss) form the time. JYSJ "143000" gives 14:30:00,
        // and a missing JYSJ defaults to midnight.
        if(!StringUtils.isEmpty(JYSJ)) {
          detail.setTransTime(LocalDateTime.parse(JYRQ + JYSJ, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        }else{
          detail.setTransTime(LocalDateTime.parse(JYRQ + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        }
      }
      catch (Exception e)
      {
        // A malformed JYRQ or JYSJ is rethrown as a service exception that keeps the cause.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("当日明细查询：交易时间格式异常.%1$s。", "TodayDetailParser_4", "ebg-aqap-banks-ocbc-dc", new Object[0]), new Object[] { e
          .getMessage() }), e);
      }
      // A C entry credits DFJE/100 and zeroes the debit, and a D entry does the reverse with JFJE.
      // Entries with any other SZFX keep both amounts unset.
      if ("C".equalsIgnoreCase(SZFX)) {
        detail.setCreditAmount(new BigDecimal(DFJE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
        detail.setDebitAmount(new BigDecimal("0.00"));
      } else if ("D".equalsIgnoreCase(SZFX)) {
        detail.setDebitAmount(new BigDecimal(JFJE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
        detail.setCreditAmount(new BigDecimal("0.00"));
      }
      // The full opResult element is handed to MatchRule to build the JSON map attached to the
      // detail.
      String json = MatchRule.getInstance().getDetailJsonWithStructuredData(listElement);
      detail.setJsonMap(json);
      details.add(detail);
    }

    return details;
  }
}
