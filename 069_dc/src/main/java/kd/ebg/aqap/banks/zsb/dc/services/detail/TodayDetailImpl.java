/*
 * Runs the today detail query under business code 200109. It builds the same request as the
 * history query but without a date range, unwraps the reply through ZSB_DC_Parser and passes it to
 * DetailParse. detail starts the exchange through the inherited doBiz.
 */
package kd.ebg.aqap.banks.zsb.dc.services.detail;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    /**
     * 通讯包
     */
    public String pack(BankDetailRequest request) {
        // 请求包头，日期，时间，流水号
        Element root = ZSB_DC_Packer.buildHead("200109",
            RequestContextUtils.getRequestContext().getBankRequestSeq());
        // Only account and bank currency are sent; the query has no start or end date.
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        // The declaration-free XML is wrapped by buildCommonMsg into the outgoing message.
        return ZSB_DC_Packer.buildCommonMsg(xmlStr);
    }

    /**
     * 交易明细解包
     */
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // Uses the same parser as the history query, so records, filtering and receipt numbering
        // behave the same.
        return new EBBankDetailResponse(DetailParse.getInstance().parseTodayDetail(request, responseStr));
    }

    @Override
    public String getDeveloper() {
        return "detail_dev";
    }

    @Override
    public String getBizCode() {
        // Must match the code passed to buildHead in pack.
        return "200109";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行查询今日交易明细", "TodayDetailImpl_0", "ebg-aqap-banks-zsb-dc", new Object[0]);
    }

    /**
     * Entry point for today queries; it delegates to the inherited doBiz.
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return doBiz(request);
    }

    @Override
    public String recv(InputStream inputStream) {
        // parseRecvMsg turns the raw text from the inherited recv into the text that parse
        // receives.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }
}
