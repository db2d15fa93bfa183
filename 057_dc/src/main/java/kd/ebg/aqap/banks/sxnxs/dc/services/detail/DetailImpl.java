/*
 * Queries an account's transaction details over a date range, 50 records per call. The paging
 * position lives in the inherited current-page value. pack turns an initial 0 into 1 and sends it
 * as the start record. parse advances the position by 50 and marks the last page unless the bank's
 * total count reaches the next start. Each Record in the reply becomes a DetailInfo filled from
 * the requested account and the record's own fields.
 */
package kd.ebg.aqap.banks.sxnxs.dc.services.detail;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.AmountUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.MessageUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.ParserRsp;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Both the record count sent with each request and the step by which parse advances the start
     * position, so changing it changes both.
     */
    private static final int PAGE_SIZE = 50;

    @Override
    public boolean isSupportPage() {
        return true;
    }


    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // 组request
        Element Request = MessageUtil.getHead("S51510","YQBC04", Sequence.gen14Sequence());


        Element Body = new Element("Body");

        JDomUtils.addChild(Body, "AcctNo", bankDetailRequest.getAcnt().getAccNo());
        // Dates are sent as yyyyMMdd, unlike the yyyy-MM-dd form that parse expects in each
        // record.
        String beginDate = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDate = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        JDomUtils.addChild(Body, "StartDate", beginDate);
        JDomUtils.addChild(Body, "EndDate", endDate);
        String currentPage=getCurrentPage();
        // A current page of 0 means nothing has been sent yet; it becomes 1 and is stored so that
        // parse advances from 1.
        if(currentPage.equalsIgnoreCase("0"))
        {
            currentPage="1";
            setCurrentPage(currentPage);
        }
        // 翻页标志，首次查询为1
        JDomUtils.addChild(Body, "TurnPgIttLo", currentPage);
        JDomUtils.addChild(Body, "PgDsplRcrdNum", String.valueOf(PAGE_SIZE));
        JDomUtils.addChild(Request, Body);
        String encoding = RequestContextUtils.getCharset();
        String xml= JDomUtils.root2String(Request,encoding);
        return MessageUtil.getSendMsg(xml);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseXml) {

        // Last page is assumed until the total count shows more records remain; the early return
        // for no data relies on this default.
        this.setLastPage(true);
        //RcrdTotNum 总条数
        int nextPage=Integer.parseInt(this.getCurrentPage())+PAGE_SIZE;
        this.setCurrentPage(nextPage);
        // A failed reply whose message starts with DPS9000 is treated as an empty result instead
        // of an error.
        String NO_DATA_CODE="DPS9000";
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // 解析报文的入口
        BankResponse res=ParserRsp.parseRsp(responseXml);
        if (!"S".equals(res.getResponseCode())) {
            if(res.getResponseMessage().startsWith(NO_DATA_CODE)) {
                return  new EBBankDetailResponse(detailInfos);
            }else {
                // Any other non-S code throws, with the code and message joined.
                String errorMsg = String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_3", "ebg-aqap-banks-sxnxs-dc", new Object[0]), StringUtils.catWithSpace(res.getResponseCode(), res.getResponseMessage()));
                throw EBExceiptionUtil.serviceException(errorMsg);
            }
        }
        //xml报文解析
        Element root= JDomUtils.string2Root(responseXml,RequestContextUtils.getCharset());
        Element body = root.getChild("Body");
        BankAcnt reqBankAcnt= bankDetailRequest.getAcnt();//账户信息
        Element RecordList = body.getChild("RecordList");
        // RcrdTotNum is the bank's total record count; a missing or non-numeric value makes
        // parseInt throw.
        String rcrdTotNum=body.getChildText("RcrdTotNum");
        int total=Integer.parseInt(rcrdTotNum);
        // Another request follows only when the total reaches the next start. With 50 records,
        // next start 51 makes this the last page; with 51 records, one more call starts at 51.
        if(total >= nextPage){
            this.setLastPage(false);
        }
        // Each Record child becomes one DetailInfo; an empty RecordList yields an empty result.
        List records = RecordList.getChildren("Record");
        for (Iterator j = records.iterator(); j.hasNext(); ) {
            Element element = (Element) j.next();
            DetailInfo detailInfo = new DetailInfo();

            String AcctNo = element.getChildText("AcctNo"); //账号
            String CCY = element.getChildText("CCY"); //货币代码 CNY
            detailInfo.setCurrency(CCY);//币种
            String TransName = element.getChildText("TransName"); //交易名称
            String OaAcctNo = element.getChildText("OaAcctNo");//对方账号
            String OaAcctName = element.getChildText("OaAcctName");//对方账户名称
            String TransDate = element.getChildText("TransDate");//交易日期
            String DrAmount = element.getChildText("DrAmount");//借方金额
            String CrAmount = element.getChildText("CrAmount");//贷方金额
            String AcctBalance = element.getChildText("AcctBalance");//交易日期余额
            String BankSeqNO = element.getChildText("BankSeqNO");//银行明细号
            String Crflag = element.getChildText("Crflag");//交易类型标志

            String REM = element.getChildText("REM");//摘要
            //-------------------------set details----------
            detailInfo.setAccName(reqBankAcnt.getAccName());//账户名称
            detailInfo.setAccNo(reqBankAcnt.getAccNo());//账号
            detailInfo.setBankName(reqBankAcnt.getBankName());//银行名称
            detailInfo.setOppAccName(OaAcctName);//对方账户名称
            detailInfo.setOppAccNo(OaAcctNo);//对方账号
            detailInfo.setExplanation(REM);//摘要
            detailInfo.setBalance(AmountUtil.getAmountToEas(AcctBalance));//余额
            //设置交易时间
            detailInfo.setTransDate(LocalDate.parse(TransDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            detailInfo.setTransTime(LocalDateTime.parse(TransDate + "000000", DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss")));
            //贷方金额
            detailInfo.setCreditAmount(AmountUtil.getAmountToEas(CrAmount));//贷方金额
            //借方金额
            detailInfo.setDebitAmount(AmountUtil.getAmountToEas(DrAmount));//借方金额
            // The whole Record element is also kept as structured JSON.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);
            detailInfo.setJsonMap(jsonStr);
            // BankSeqNO becomes the detail number and is one of the uniqueness keys declared in
            // SxnxsDcMetaDataImpl.
            detailInfo.setBankDetailNo(BankSeqNO);
            detailInfos.add(detailInfo);

        }

        return new EBBankDetailResponse(detailInfos);


    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Same code as the first header argument that pack passes to MessageUtil.getHead.
        return "S51510";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_2", "ebg-aqap-banks-sxnxs-dc", new Object[0]);
    }
}
