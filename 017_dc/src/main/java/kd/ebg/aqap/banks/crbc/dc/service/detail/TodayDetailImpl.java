/*
 * Builds and parses the current-day detail exchange, which is not paged. pack sends only the
 * account, currency and an empty account type under the TODAY_DETAIL code. parse checks the
 * response through CommonUtil and passes every returned STRUCT record to CommonDetailParser.
 * Unlike the history query, it reads no TOTALROWS and keeps no page counter or last-page flag.
 */
package kd.ebg.aqap.banks.crbc.dc.service.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 当日明细下载，不分页
 *
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {
    /**
     * 组装请求报文BODY：
     * ACCT_NO 账号
     * CCY 币种
     * ACC_TYPE 账号类型（为空）
     *
     * @param request
     * @return
     */
    @Override
    public String pack(BankDetailRequest request) {
        Element body = new Element("BODY");
        JDomUtils.addChild(body, "ACCT_NO", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CCY", request.getBankCurrency());
        // ACC_TYPE is sent empty, as in the history request; no date range is sent because the
        // query covers the current day.
        JDomUtils.addChild(body, "ACC_TYPE", "");

        // The body is wrapped with the TODAY_DETAIL business code to form the full request
        // message.
        String requestStr = CommonUtil.getPackerData(Constants.TODAY_DETAIL, body);
        return requestStr;
    }

    /**
     * 校验响应成功后解析明细列表
     *
     * @param bankDetailRequest the detail request
     * @param res               the xml of response
     * @return
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String res) {
        // resSuccessCheck returns the root element of a successful response before the body is
        // navigated.
        Element element = CommonUtil.resSuccessCheck(res);
        Element body = element.getChild("BODY");
        Element array = body.getChild("ARRAY");
        List<Element> list = array.getChildren("STRUCT");
        // An empty STRUCT list gives an empty response instead of calling the parser.
        if (list.size() == 0) {
            return new EBBankDetailResponse(new ArrayList<>(16));
        }
        // Records are converted by the same logic as history details, so a failing record is
        // skipped here too.
        return CommonDetailParser.parseDetail(bankDetailRequest, list);

    }

    @Override
    public String getDeveloper() {
        return "ychiu";
    }

    @Override
    public String getBizCode() {
        return Constants.TODAY_DETAIL;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日明细","TodayDetailImpl_0",
                "ebg-aqap-banks-crbc-dc", new Object[0]);
    }


    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // The same endpoint path as the history query is used.
        connectionFactory.setUri("/presystem/access");
    }
}
