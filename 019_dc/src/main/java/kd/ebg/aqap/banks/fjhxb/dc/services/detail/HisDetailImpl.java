/*
 * Queries an account's transaction history over a date range. pack sends the account number with
 * BeginDate and EndDate, configFactory builds the endpoint URI from getBizCode, and parse hands
 * the reply to DetailParser. It differs from the same-day query only in its business code and in
 * sending a range instead of a single day; both share the reply parsing.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.detail;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 历史明细实现类
 */

public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element ebank_root = new Element("Message");
        // Each pack call takes a new Sequence value as the Head journal number and getBizCode as
        // TrsCode.
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        Element List = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List,"Map");
        JDomUtils.addChild(Map, "AcNo", bankDetailRequest.getAcnt().getAccNo());
        // Both ends of the range come from the request and are sent as yyyyMMdd.
        JDomUtils.addChild(Map, "BeginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(Map, "EndDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr){
        // Return-code checking and row mapping happen in DetailParser, and an error reply throws
        // from there.
        List<DetailInfo> detailInfos = DetailParser.parseDetail(bankDetailRequest, rspStr);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EOneActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI has the same shape as the other queries and differs only in the business code
        // B2EOneActTrsQry.
        String uri = "/eweb/" +getBizCode() +".do?userPassword="+RequestContextUtils.getBankParameterValue("userPassword")+"&SIGDATA=2";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
