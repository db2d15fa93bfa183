/*
 * Turns a bank response holding account transfer details into DetailInfo records. parseDetail
 * checks the response code first and only then calls getDetail. getDetail reads the GiroInfo
 * element and builds one record per GiroDetails child. Each record combines the bank's fields with
 * account data taken from the request, and a structured JSON copy of the entry is used to make a
 * receipt number. Any failure while parsing stops the whole response with a service exception.
 */
package kd.ebg.aqap.banks.adbc.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.jdom2.Element;
import org.slf4j.Logger;

public class DetailParser
{
    private static final Logger logger = org.slf4j.LoggerFactory.getLogger( DetailParser.class );

    private static int pageSize = 50;

    /**
     * Returns an empty list when the response code is not the success code, so callers get no
     * details from a failed or empty reply rather than an exception.
     */
    public List<DetailInfo> parseDetail( BankDetailRequest rqst, String rspStr, String pageNum )
    {
        List<DetailInfo> detailInfoList = new ArrayList<>();
        // The raw string is parsed twice: here only for its response code, and again inside
        // getDetail for its body.
        BankResponse rsp = Parser.parseResponse( rspStr );
        if ( "S0000".equals( rsp.getResponseCode() ) )
        {
            detailInfoList = getDetail( rspStr, rqst.getAcnt(), rqst );
            logger.info( "查询历史账户汇划交易明细返回响应码S0000, 查询成功。" );
        }
        else
        {
            // Setting lastPageKey to "true" in the running request context marks this response as
            // the last page, so this call fetches no further pages.
            RequestContextUtils.setRunningParam( "lastPageKey", "true" );
        }
        return detailInfoList;
    }

    /**
     * Fails the whole batch on the first bad entry: no partial list is returned. The outer catch
     * wraps every exception, including the account-mismatch and empty-date ones thrown inside, in
     * a new exception that carries the full response text.
     */
    public List<DetailInfo> getDetail( String rspStr, BankAcnt reqAcnt, BankDetailRequest rqst )
    {
        String context = Parser.getRespContext( rspStr );
        List<DetailInfo> detailInfos = new ArrayList(16);
        // Counts how many times each receipt number has been seen in this response, so that
        // entries sharing a base number can be told apart.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        try
        {
            Element bankDate = JDomUtils.string2Root( context, "UTF-8" );
            Element accounts = bankDate.getChild( "GiroInfo" );
            String account = accounts.getChildTextTrim( "Account" );
            String date = accounts.getChildTextTrim( "Date" );
            // The returned account must match the requested one exactly; comparing with the
            // request side on the left means a missing Account element counts as a mismatch.
            if ( !reqAcnt.getAccNo().equals( account ) )
            {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("银行返回的账号与请求账号不一致，请求账号为：%1$s。", "DetailParser_4", "ebg-aqap-banks-adbc-dc", new Object[0]), reqAcnt.getAccNo()));
            }
            // With no GiroDetails children the loop does not run and an empty list is returned.
            List<Element> accountDetailsList = accounts.getChildren( "GiroDetails" );
            logger.info( "accountDetailsList-----{}",accountDetailsList.size() );
            DetailInfo detailInfo = null;
            for ( Element accountDetails : accountDetailsList )
            {
                detailInfo = new DetailInfo();
                String transferSum = accountDetails.getChildText( "Amount" );
                String flag = accountDetails.getChildText( "Flag" );
                String offerSetAccount = accountDetails.getChildText( "OfferSetAccount" );
                String offerSetName = accountDetails.getChildText( "OfferSetName" );
                String offerSetBankName = accountDetails.getChildText( "OfferSetBankName" );
                String transferFlowNo = accountDetails.getChildText( "BankSerial" );
                logger.info( "银行流水号-----{}", transferFlowNo );
                String transferDate = accountDetails.getChildText( "TransDate" );
                String transferTime = accountDetails.getChildText( "TransTime" );
                String usage = accountDetails.getChildText( "Usage" );
                String extContent = accountDetails.getChildText( "ExtContent" );
                String remark = accountDetails.getChildText( "Remark" );
                String balance = accountDetails.getChildText( "Balance" );
                // Only a Flag of exactly "0" is a debit. Any other value, including a missing
                // flag, is booked as a credit. A missing or non-numeric Amount makes BigDecimal
                // throw, which fails the parse.
                if ( "0".equals( flag ) )
                {
                    detailInfo.setDebitAmount( new BigDecimal( transferSum ) );
                    detailInfo.setCreditAmount( BigDecimal.valueOf( 0.0 ) );
                }
                else
                {
                    detailInfo.setDebitAmount( BigDecimal.valueOf( 0.0 ) );
                    detailInfo.setCreditAmount( new BigDecimal( transferSum ) );
                }
                // Account name, bank and login fields come from the request account, not from the
                // response.
                detailInfo.setAccNo( reqAcnt.getAccNo() );
                detailInfo.setAccName( reqAcnt.getAccName() );
                detailInfo.setBankName( reqAcnt.getBankName() );
                detailInfo.setBankVersionID( reqAcnt.getBankVersionId() );
                detailInfo.setBankLoginID( reqAcnt.getBankLoginId() );
                detailInfo.setCurrency( rqst.getBankCurrency() );
                detailInfo.setOppAccNo( offerSetAccount );
                detailInfo.setOppAccName( offerSetName );
                detailInfo.setOppBankName( offerSetBankName );
                detailInfo.setBankDetailNo( transferFlowNo );
                // A transaction date is required; an entry without one ends the whole parse
                // through the else branch.
                if ( !StringUtils.isEmpty( transferDate ) )
                {
                    try
                    {
                        if ( !StringUtils.isEmpty( transferTime ) )
                        {
                            // Dashes and colons are removed so a yyyy-MM-dd date and an HH:mm:ss
                            // time join into one 14-digit string. When the time is empty, midnight
                            // (000000) is appended instead.
                            detailInfo.setTransTime(
                                    LocalDateTime.parse( transferDate.replaceAll( "-", "" ) + transferTime.replaceAll( ":", "" ), DateTimeFormatter.ofPattern( "yyyyMMddHHmmss" ) ) );
                        }
                        else
                        {
                            detailInfo.setTransTime(
                                    LocalDateTime.parse( transferDate.replaceAll( "-", "" ) + "000000", DateTimeFormatter.ofPattern( "yyyyMMddHHmmss" ) ) );
                        }
                    }
                    catch ( Exception e )
                    {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易时间格式化异常：%1$s。", "DetailParser_5", "ebg-aqap-banks-adbc-dc", new Object[0]), e.getMessage()), e );
                    }
                    // Extended content and remark are joined with a space and then trimmed, so an
                    // empty part leaves no extra padding.
                    String exp = extContent + " " + remark;
                    detailInfo.setExplanation( exp.trim() );
                    detailInfo.setTransDate( LocalDateUtil.date2LocalDate( DateUtil.string2Date( transferDate, "yyyy-MM-dd" ) ) );
                    // An empty balance stays null rather than being set to zero.
                    detailInfo.setBalance( StringUtils.isEmpty( balance ) ? null : new BigDecimal( balance ) );
                    // The JSON form of the raw entry is stored on the record and also used to work
                    // out the receipt number below.
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(accountDetails);
                    detailInfo.setJsonMap( jsonStr );
                    String accNo = reqAcnt.getAccNo();
                    String transDate = LocalDateUtil.formatDate( detailInfo.getTransDate(), "yyyyMMdd" );
                    // The transaction date is passed as yyyyMMdd together with the account number
                    // and the JSON.
                    String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);
                    // The first entry with a given receipt number keeps it unchanged and records a
                    // count of 0. Later duplicates get a four-digit suffix: the second becomes
                    // R-0001 and the third R-0002.
                    if(countMap.containsKey(receiptNo)){
                        int count = countMap.get(receiptNo) + 1;
                        countMap.put(receiptNo, count);
                        receiptNo = receiptNo + "-" + String.format("%04d", count);
                    }else {
                        countMap.put(receiptNo, 0);
                    }
                    detailInfo.setReceiptNo(receiptNo);
                    detailInfos.add( detailInfo );
                }
                else
                {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的交易日期为空。", "DetailParser_2", "ebg-aqap-banks-adbc-dc", new Object[0]));
                }
            }
        }
        catch ( Exception e )
        {
            // The message includes the whole raw response, and the original exception is kept as
            // the cause.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析账户汇划交易明细报文失败--%1$s。", "DetailParser_6", "ebg-aqap-banks-adbc-dc", new Object[0]), rspStr), e );
        }
        return detailInfos;
    }

}
