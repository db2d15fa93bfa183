/*
 * Queries the current day's transactions for one account. pack sends the account number with
 * TrsDate set to today's local date, configFactory targets the endpoint named by getBizCode, and
 * parse delegates to DetailParser. Only the account is taken from the request; its start and end
 * dates are not sent.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.detail;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 当日明细实现类
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element ebank_root = new Element("Message");
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        Element List = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List,"Map");
        JDomUtils.addChild(Map, "AcNo", bankDetailRequest.getAcnt().getAccNo());
        // TrsDate is the server's current local date in yyyyMMdd form, fixed at pack time.
        JDomUtils.addChild(Map, "TrsDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr){
        // Parsing is shared with the history query: DetailParser checks the return code and maps
        // each row.
        List<DetailInfo> detailInfos = DetailParser.parseDetail(bankDetailRequest, rspStr);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EOneActOneDayTrsQry";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI carries the business code B2EOneActOneDayTrsQry and the bank parameter
        // userPassword.
        String uri = "/eweb/" +getBizCode() +".do?userPassword="+RequestContextUtils.getBankParameterValue("userPassword")+"&SIGDATA=2";
        factory.setUri(uri);
        super.configFactory(factory);
    }

}
