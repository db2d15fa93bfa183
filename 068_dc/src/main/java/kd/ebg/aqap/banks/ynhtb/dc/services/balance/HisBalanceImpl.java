/*
 * Builds and reads the bank's historical balance query (code 500003) for one account over a date
 * range. packHisBalance turns the request into an XML message with a request head and an
 * account/date parameter block. parseHisBalance reads the reply's head and, on success, turns each
 * TranInfo entry into one BalanceInfo. pack and parse only delegate to these two methods, so the
 * framework calls them in that order around the bank round trip.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.balance;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return packHisBalance(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        return parseHisBalance(bankBalanceRequest, responseStr);
    }

    @Override
    public LocalDate limitDate() {
        return LocalDate.of(1970, 1, 1);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "500003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询","HisBalanceImpl_0","ebg-aqap-banks-ynhtb-dc", new Object[0]);
    }

    /**
     * Both dates are formatted as eight digits (yyyyMMdd) and the account number is copied
     * unchanged into AcctNo.
     */
    public String packHisBalance(BankBalanceRequest request){
        String accNo=request.getAcnt().getAccNo();
        String startDate=request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDate=request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Element root = YnhtbPacker.packRoot();
        Element reqData = JDomUtils.addChild(root, "ReqData");
        // The head carries the same code that getBizCode returns, plus a fresh sequence number for
        // each call, so two packs of the same request still differ.
        Element header = YnhtbPacker.packReqHead("500003",Sequence.genSequence());
        // The head is added before ReqParam, so it comes first inside ReqData in the output.
        JDomUtils.addChild(reqData,header);
        Element reqParam = JDomUtils.addChild(reqData, "ReqParam");
        JDomUtils.addChild(reqParam,"AcctNo",accNo);
        JDomUtils.addChild(reqParam,"BeginDate",startDate);
        JDomUtils.addChild(reqParam,"EndDate",endDate);
        // The XML is serialized with the charset of the current request context, not with a fixed
        // encoding.
        return JDomUtils.root2String(root,RequestContextUtils.getCharset());
    }

    /**
     * If the head does not report success, no entries are read and the response holds an empty
     * list.
     */
    public EBBankBalanceResponse parseHisBalance(BankBalanceRequest request,String rspStr){
        Element root = YnhtbParser.parseString2Root(rspStr);
        Element rspData=JDomUtils.getChildElement(root,"RspData");
        Element rspHead;
        // Some replies carry RspHead directly under the root with no RspData wrapper, so the head
        // is looked up there as a fallback.
        if (rspData==null){
            rspHead=JDomUtils.getChildElement(root,"RspHead");
        }else {
            rspHead=JDomUtils.getChildElement(rspData,"RspHead");
        }
        List<BalanceInfo> hisBalanceList= new ArrayList<>(16);
        boolean success=YnhtbParser.parseRspHead(rspHead);
        if (success){
            Element result=JDomUtils.getChildElement(rspData,"Result");
            JDomUtils.getChildTextTrim(result,"Num");
            Element list =JDomUtils.getChildElement(result,"List");
            List<Element> tranInfos =list.getChildren("TranInfo");
            for (Object transInfoObj:tranInfos){
                BalanceInfo balanceInfo=new BalanceInfo();
                Element transInfo= (Element) transInfoObj;
                balanceInfo.setBankAcnt(request.getAcnt());
                balanceInfo.setBankCurrency(request.getBankCurrency());
                // TranDate is read as yyyy-MM-dd and gets a zero time appended, so each balance is
                // stamped at midnight of its day.
                String tranDate= JDomUtils.getChildTextTrim(transInfo,"TranDate")+"000000";
                setBalanceDateTime(balanceInfo,tranDate,DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss"));
                String balance= JDomUtils.getChildTextTrim(transInfo,"AvailBal");
                // The single AvailBal value is stored as both the current and the available
                // balance, because the entry carries no separate figure.
                setCurrentBalance(balanceInfo,balance);
                setAvailableBalance(balanceInfo,balance);
                hisBalanceList.add(balanceInfo);
            }
        }
        return new EBBankBalanceResponse(hisBalanceList);
    }
}
