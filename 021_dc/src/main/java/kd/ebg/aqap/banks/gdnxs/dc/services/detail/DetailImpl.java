/*
 * Queries one account's transaction details page by page with transaction code B2EActTrsQry and
 * turns the XML reply into DetailInfo records. pack builds a Message with the common head and a
 * body holding the account, the date range, the start record and a page size of 20. configFactory
 * sets the request path. parse checks the reply code, reads the counts and maps each List/Map row.
 * judgeLastPage shares the inherited current-page and last-page state with pack, so parse must run
 * after each pack for the next request to start at the advanced record.
 */
package kd.ebg.aqap.banks.gdnxs.dc.services.detail;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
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
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 2.4.1.3账户明细查询（交易码B2EActTrsQry）
 * 银行的明细
 *
 *
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    /**
     * Logs the empty-result case and the paging decisions made in judgeLastPage.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element ebank_root = new Element( "Message" );
        JDomUtils.addChild( ebank_root, GDNXS_Packer.buildHead( this.getBizCode(), Sequence.gen18Sequence() ) );
        String currentPage = getCurrentPage();
        // A current page of "0" means no page has been fetched yet, so the first request starts at
        // record 1; later values are start records set by judgeLastPage, such as 21.
        int page = currentPage.equals( "0" ) ? 1 : Integer.parseInt( currentPage );
        // The start record goes to BeginNo and "20" to RecordNum; this page size must stay equal
        // to the 20 used in judgeLastPage, or records are skipped or fetched twice.
        JDomUtils.addChild( ebank_root, this.getDetailRequestBody( bankDetailRequest,  page+"", "20" ) );
        /*
         * 转String
         */
        String rqstStr = JDomUtils.root2String( ebank_root, RequestContextUtils.getCharset() );
        return rqstStr;
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String resp) {
        // Defaults to last page so that the zero-total return and the failure exception both stop
        // paging; only judgeLastPage can switch it to false.
        this.setLastPage(true);
        List<DetailInfo> detailList = new ArrayList<>(1);
        BankAcnt acnt = bankDetailRequest.getAcnt();
        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(resp, encoding);
        BankResponse bankResponse = GDNXS_Parser.parserCommonInfo(ebenk);
        Element body = ebenk.getChild( "Body" );
        if("000000".equals(bankResponse.getResponseCode())) {
            Element lists = body.getChild( "List" );
            String count = body.getChildText("TotalCount");
            String recordCount = body.getChildText("RecordCount");

            // A TotalCount of 0 returns an empty list before judgeLastPage runs, so the page stays
            // marked as last.
            Integer TotleCount = Integer.parseInt(count);
            if(TotleCount ==0){
                logger.info("银行无明细返回");
                return new EBBankDetailResponse(detailList);
            }
            judgeLastPage(recordCount, count);
            //解析明细
            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
            List<Element> list = lists.getChildren( "Map" );
            for (Element row : list) {
                DetailInfo detail = new DetailInfo();
                //对方账号（付款方或收款方帐号）
                String payeeAcNo = row.getChildTextTrim( "InAcNo" );
                //对方账户名称
                String payeeAcName = row.getChildTextTrim( "InAcName" );
                //转入银行
                String InBankName = row.getChildTextTrim( "InBankName" );
                //主机流水号
                String HostJnlNo = row.getChildTextTrim( "HostJnlNo" );
                detail.setOppAccNo( payeeAcNo );
                detail.setOppAccName( payeeAcName );
                detail.setOppBankName( InBankName );
                detail.setAccName( acnt.getAccName() );
                detail.setAccNo( acnt.getAccNo() );

                String transferDate = row.getChildTextTrim( "TransactionDate" );
                String TransactionTime = row.getChildTextTrim( "TransactionTime" );
                //交易时间
                LocalDateTime transTime = DateUtils.parseGLBTransTime( transferDate + TransactionTime );
                detail.setTransTime( transTime );
                detail.setTransDate( transTime.toLocalDate() );

                String amount = row.getChildTextTrim( "Amount" );


                // Any minus sign marks a debit: "-150.00" gives debit 150.00 and credit 0, while
                // "150.00" gives credit 150.00 and debit 0.
                String CDFlag = "C"; // 默认是贷付款 C：贷
                if (amount.indexOf("-")!=-1) {
                    CDFlag = "D";
                }
                BigDecimal payAmountD = new BigDecimal( amount );
                if ("D".equalsIgnoreCase( CDFlag )) {
                    detail.setDebitAmount( payAmountD.abs() );
                    detail.setCreditAmount( new BigDecimal( 0 ) );
                } else if ("C".equalsIgnoreCase( CDFlag )) {
                    detail.setDebitAmount( new BigDecimal( 0 ) );
                    detail.setCreditAmount( payAmountD.abs() );
                }

                //账户余额
                String AcctBal = row.getChildTextTrim( "Balance" );
                detail.setBalance(BigDecimalHelper.str2BigDecimalForBalance(AcctBal, true));
                String summary = "";
                //摘要
                if(row.getChildTextTrim("Digest")!=null)
                    summary = row.getChildTextTrim( "Digest" );
                detail.setExplanation( summary );
                // The currency comes from the request, not from the row.
                detail.setCurrency(bankDetailRequest.getBankCurrency());

                //制造回单匹配串
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
                detail.setJsonMap(jsonStr);
                detail.setBankDetailNo( HostJnlNo );

                String receiptNo = MatchRule.getInstance().getReceiptNo(bankDetailRequest.getAcnt().getAccNo(), transferDate, jsonStr);
                // A receipt number seen again in this reply gets a four-digit suffix: for a number
                // N, the second occurrence becomes N-0001 and the third N-0002, while the first
                // stays N.
                if (countMap.containsKey(receiptNo)) {
                    int countInt = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, countInt);
                    receiptNo = receiptNo + "-" + String.format("%04d", countInt);
                } else {
                    countMap.put(receiptNo, 0);
                }
                detail.setReceiptNo(receiptNo);
                detailList.add(detail);
            }
            return new EBBankDetailResponse( detailList );
        } else {
            // Any code other than "000000" throws a service exception that carries the body's
            // respondInfo text.
            String errorMsg = String.format( ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_2", "ebg-aqap-banks-gdnxs-dc", new Object[0]), body.getChildText("respondInfo") );
            throw EBExceiptionUtil.serviceException(errorMsg);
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
        return ResManager.loadKDString("2.4.1.3账户明细查询（交易码B2EActTrsQry）", "DetailImpl_1", "ebg-aqap-banks-gdnxs-dc", new Object[0]);
    }
    /**
     * Builds the query body: the account number, start and end dates formatted by DateUtils, then
     * pageTag as BeginNo and the argument named page as RecordNum.
     */
    private Element getDetailRequestBody(BankDetailRequest request, String pageTag, String page) {
        Element body = new Element( "Body" );
        JDomUtils.addChild( body, "AcNo", request.getAcnt().getAccNo() );
        JDomUtils.addChild( body, "BeginDate", DateUtils.getDate( request.getStartDate() ) );
        JDomUtils.addChild( body, "EndDate", DateUtils.getDate( request.getEndDate()) );
        // 分页：起始条数与每页条数
        JDomUtils.addChild( body, "BeginNo", pageTag );
        JDomUtils.addChild( body, "RecordNum", page );
        return body;
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    /**
     * The request path carries the userPassword bank parameter as a query value, with SIGDATA=0.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        StringBuilder sb = new StringBuilder();
        sb.append( "/eweb/B2EActTrsQry.do?" )
                .append( "userPassword=" ).append( RequestContextUtils.getParameter().getBankParameter("userPassword") )
                .append( "&SIGDATA=0" );
        factory.setUri( sb.toString() );
    }

    /**
     * Decides from the reply counts whether another request is needed and, if so, moves the
     * current page to the next start record. With TotalCount 45: start 1 returns 20 rows and 21 <=
     * 45, so the next start is 21; start 21 returns 20 and 41 <= 45, so the next is 41; start 41
     * returns 5 rows, fewer than 20, so paging ends.
     */
    private void judgeLastPage(String recordCount, String totalCount) {
        // Missing counts give no basis for a decision, so paging stops.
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
            // A full page still ends paging when the next start would pass the total, e.g. total
            // 40 at start 21 gives 41 > 40.
            if (currentPageCount + 20 <= totalCountPage) {
                logger.info("未查询完");
                this.setLastPage(false);
                this.setCurrentPage(currentPageCount + 20);
                return;
            } else {
                this.setLastPage(true);
                return;
            }

        }
    }

    /**
     * Chosen when group-account detail is not configured; GroupActDetailImpl uses the opposite
     * test, so exactly one of the two applies.
     */
    @Override
    public boolean match(BankDetailRequest request) {
        // 未选择组账户明细时使用本实现
        return !BankBusinessConfig.isChooseGroupDetail();
    }
}
