/*
 * Runs the history detail query under business code 200110. pack builds the XML request with
 * account, currency and date range. recv unwraps the raw reply through ZSB_DC_Parser, and parse
 * hands the XML to DetailParse. hisDetail starts the exchange through the inherited doBiz.
 */
package kd.ebg.aqap.banks.zsb.dc.services.detail;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HistoryDetailImpl extends AbstractDetailImpl implements IHisDetail {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HistoryDetailImpl.class);

    /**
     * 通讯包
     */
    public String pack(BankDetailRequest request) throws EBServiceException {
        // 请求包头，日期，时间，流水号
        Element root = ZSB_DC_Packer.buildHead("200110",
            RequestContextUtils.getRequestContext().getBankRequestSeq());
        // The body fields follow the head built for code 200110 and this request's bank sequence
        // number.
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        // Start and end dates are sent as yyyyMMdd.
        JDomUtils.addChild(body, "start_date",
                request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        String encoding = RequestContextUtils.getCharset();
        // The XML is serialized without its declaration in the context charset, then wrapped by
        // buildCommonMsg into the outgoing message.
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return ZSB_DC_Packer.buildCommonMsg(xmlStr);
    }

    /**
     * 交易明细解包
     */
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // Parsing is delegated to the shared DetailParse, so history and today results are built
        // identically.
        return new EBBankDetailResponse(DetailParse.getInstance().parseHisDetail(request, responseStr));
    }

    @Override
    public String getDeveloper() {
        return "detail_dev";
    }

    @Override
    public String getBizCode() {
        // Must match the code passed to buildHead in pack.
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("浙商银行查询历史交易明细", "HistoryDetailImpl_0", "ebg-aqap-banks-zsb-dc", new Object[0]);
    }

    /**
     * Entry point for history queries; it delegates to the inherited doBiz.
     */
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return doBiz(request);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The inherited recv reads the raw stream, and parseRecvMsg turns it into the text that
        // parse receives.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }
}
