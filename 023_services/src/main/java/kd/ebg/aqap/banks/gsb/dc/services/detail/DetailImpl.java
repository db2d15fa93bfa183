/*
 * Retrieves transaction details for one account over a date range with the B2EActTrsQry message
 * and converts them into DetailInfo entries. pack sends the account, currency, and start and end
 * dates as yyyy-MM-dd. parse checks the overall response code and keeps only reply records whose
 * AcNo equals the requested account. It checks each kept record's own return code, then passes the
 * record to parserDetail. parserDetail walks that record's nested List/Map transactions and fills
 * debit or credit amounts, balance, structured JSON and a receipt number made unique within the
 * record. The one class serves both the current and the historical detail interfaces.
 */
package kd.ebg.aqap.banks.gsb.dc.services.detail;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gsb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.gsb.dc.services.utils.Parser;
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
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail,IHisDetail {
    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        Packer.configFactory(factory, "B2EActTrsQry");
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        String accNo = bankDetailRequest.getAcnt().getAccNo();
        Element root = Packer.buildHead("B2EActTrsQry", null);
        Element map = JDomUtils.getChildElement(root, "Body").getChild("List").getChild("Map");
        JDomUtils.addChild(map, "AcNo", accNo);
        // The currency is sent as given. parserDetail falls back to this same value when a
        // transaction omits its own Currency.
        JDomUtils.addChild(map, "Currency", bankDetailRequest.getBankCurrency());
        JDomUtils.addChild(map, "BeginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(map, "EndDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String xml) {
        List<DetailInfo> detailList = new ArrayList<>(1);
        BankAcnt acnt = request.getAcnt();
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(xml, encoding);
        BankResponse bankResponse = Parser.parser(root);
        // Only "000000" enters the success block. Any other code falls through to the throw after
        // it, which carries the head's response message.
        if ("000000".equals(bankResponse.getResponseCode())) {
            Element body = root.getChild("Body");
            Element list = body.getChild("List");
            List records = list.getChildren("Map");
            for (int i = 0; i < records.size(); i++) {
                Element record = (Element) records.get(i);
                //明细行信息
                if (acnt.getAccNo().equals(record.getChildTextTrim("AcNo"))) {
                    // A matched record with a failing ReturnCode aborts the request and discards
                    // details already collected from earlier records.
                    if (!"000000".equals(record.getChildTextTrim("ReturnCode"))) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_2", "ebg-aqap-banks-gsb-dc", new Object[0]), record.getChildTextTrim("ReturnMsg")));
                    }
                    parserDetail(detailList, record, acnt, request);
                }
            }
            return new EBBankDetailResponse(detailList);
        }
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_2", "ebg-aqap-banks-gsb-dc", new Object[0]), bankResponse.getResponseMessage()));
    }

    /**
     * Appends to the caller's detailList instead of returning a new list, so entries from several
     * matching records build up in one response. Receipt numbering restarts on each call because
     * countMap is local.
     */
    public void parserDetail(List detailList, Element record, BankAcnt acnt, BankDetailRequest request){
        Element list = record.getChild("List");
        List maps = list.getChildren("Map");
        String currency = "";
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < maps.size(); i++) {
            Element map = (Element)maps.get(i);
            DetailInfo detail = new DetailInfo();

            currency = map.getChildTextTrim("Currency");
            if (StringUtils.isEmpty(currency)) {
                currency = request.getBankCurrency();
            }
            detail.setCurrency(currency);

            detail.setOppAccNo(map.getChildTextTrim("PartnerAcct"));

            detail.setOppAccName(map.getChildTextTrim("PartnerAcName"));
            //银行账号名
            detail.setAccName(acnt.getAccName());
            //银行账号号
            detail.setAccNo(acnt.getAccNo());

            String transferDate = map.getChildTextTrim("TransDate");
            String transferTime = map.getChildTextTrim("TransTime");
            // Date and time are parsed before the amount checks. So a malformed TransDate, or a
            // TransTime shorter than six characters, throws for the whole query, even for a
            // transaction that would later be dropped.
            detail.setTransDate(LocalDate.parse(transferDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            // Only the first six characters of TransTime are used, so "093015123" and "093015"
            // both give 09:30:15.
            detail.setTransTime(LocalDateTime.parse(transferDate + ' ' + transferTime.substring(0, 6), DateTimeFormatter.ofPattern("yyyy-MM-dd HHmmss")));

            String Amount = map.getChildTextTrim("Amount");
            // A transaction with no amount is logged and dropped, and it never reaches the receipt
            // counter below.
            if(StringUtils.isEmpty(Amount)) {
                logger.error("交易明细解析检查不通过，金额Amount为空");
                continue;
            }
            BigDecimal amount = new BigDecimal(Amount);
            String CDFlag = map.getChildTextTrim("DCFlag");
            // DCFlag is compared without regard to case. D sets the amount as the debit with a
            // credit of 0.00, and C does the reverse. Any other flag is logged and the transaction
            // is dropped.
            if (CDFlag.equalsIgnoreCase("D")) {
                detail.setDebitAmount(amount);
                detail.setCreditAmount(new BigDecimal("0.00"));
            } else if (CDFlag.equalsIgnoreCase("C")) {
                detail.setDebitAmount(new BigDecimal("0.00"));
                detail.setCreditAmount(amount);
            } else {
                logger.error("交易明细解析检查不通过，借贷标识不合法DCFlag={}", CDFlag);
                continue;
            }

            detail.setExplanation(map.getChildTextTrim("Remark"));

            String Balance = map.getChildTextTrim("Balance");
            // When the bank omits Balance, the balance stays unset rather than being set to zero.
            if (StringUtils.isNotEmpty(Balance)) {
                detail.setBalance(new BigDecimal(Balance));
            }
            // The JSON built from the whole Map element is stored on the detail and also feeds the
            // receipt-number generation below.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(map);
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(map.getChildTextTrim("TrsJnlNo"));

            // Duplicate receipt numbers within one record get a 4-digit sequence suffix
            String rNo=MatchRule.getInstance().getReceiptNo(acnt.getAccNo(),detail.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE),jsonStr);
            // Example: three transactions that yield the same base number B get B, then B-0001,
            // then B-0002. The map keeps the unsuffixed base as its key, holding the last sequence
            // number used.
            if(countMap.containsKey(rNo)){
                int count=countMap.get(rNo)+1;
                countMap.put(rNo,count);
                rNo+="-"+String.format("%04d",count);
            }else{
                countMap.put(rNo,0);
            }

            detail.setReceiptNo(rNo);
            detailList.add(detail);
        }
    }



    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("B2EActTrsQry,查询交易明细", "DetailImpl_1", "ebg-aqap-banks-gsb-dc", new Object[0]);
    }


}
