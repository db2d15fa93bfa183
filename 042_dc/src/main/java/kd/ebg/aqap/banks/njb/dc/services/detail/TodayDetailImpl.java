/*
 * Sends the transaction-detail query for one account over a date range and hands the reply to
 * DetailParser. pack builds an "ap" root whose head carries the business code that getBizCode
 * returns and whose body holds account, currency, start date and end date. The tree is serialized
 * without an XML declaration in the request charset and wrapped by TCommon.createCommonMsg. parse
 * passes the raw reply to the shared DetailParser instance and wraps the resulting list in an
 * EBBankDetailResponse.
 */
package kd.ebg.aqap.banks.njb.dc.services.detail;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 今日明细查询 测试
 * 1、测试建议先查询一月交易明细，看看是否能解析到每一月交易明细
 * 2、生成的交易明细实体中的账号币种是否和请求的一致
 *
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    @Override
    public boolean match(BankDetailRequest request) {
        // Accepts every request.
        return true;
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        //创建根节点
        Element ebank_root = new Element("ap");
        //添加报文头head节点
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData("200110", "0"));
        JDomUtils.addChild(ebank_root, getDetailRequestBody(bankDetailRequest));
        //返回报文
        String encoding = RequestContextUtils.getCharset();
        String rqstStr = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
        String message = TCommon.createCommonMsg(rqstStr);
        return message;
    }


    /**
     * 交易明细查询 请求报文
     *
     * @param bankDetailRequest
     * @return
     * @throws EBServiceException
     */
    private Element getDetailRequestBody(BankDetailRequest bankDetailRequest) throws EBServiceException {
        Element body = new Element("body");
        JDomUtils.addChild(body, "acno", bankDetailRequest.getAcnt().getAccNo());// 账号
        JDomUtils.addChild(body, "cur_code", bankDetailRequest.getBankCurrency());//账户币种
        // Each LocalDate becomes midnight in the system default zone, is converted to a Date and
        // formatted as yyyyMMdd; both ends of the range are sent.
        ZonedDateTime zonedDateTime = bankDetailRequest.getStartDate().atStartOfDay(ZoneId.systemDefault());
        JDomUtils.addChild(body, "start_date", DateTimeUtils.format(Date.from(zonedDateTime.toInstant()), "yyyyMMdd"));//开始日期
        ZonedDateTime zonedDateTime1 = bankDetailRequest.getEndDate().atStartOfDay(ZoneId.systemDefault());
        JDomUtils.addChild(body, "end_date", DateTimeUtils.format(Date.from(zonedDateTime1.toInstant()), "yyyyMMdd"));// 结束日期
        return body;
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        // All status checks, record splitting and receipt numbering happen in DetailParser, and
        // failures surface as its service exceptions.
        return new EBBankDetailResponse(
                DetailParser.getInstance().parseTodayDetail(bankDetailRequest, responseStr));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // DetailParser uses the same code to look up the field template for receipt numbers.
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "TodayDetailImpl_0", "ebg-aqap-banks-njb-dc");
    }
}
