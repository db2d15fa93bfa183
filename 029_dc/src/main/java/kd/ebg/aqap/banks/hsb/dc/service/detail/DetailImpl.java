/*
 * Queries account transaction details with transaction 200110, for today and for history alike.
 * pack builds the common head plus a body with the account, bank currency and start and end dates,
 * and parse hands the response to DetailParser. The request is sent with the form and GBK headers
 * from HSB_DC_Packer.
 */
package kd.ebg.aqap.banks.hsb.dc.service.detail;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 账户交易明细查询（200110 交易），当日和历史同一报文；明细在报文的 serial_record 或银行生成的文件中。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String getBizCode() {
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户明细 (200110交易)", "DetailImpl_0", "ebg-aqap-banks-hsb-dc");
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String pack(BankDetailRequest request) {
        // Uses the one-argument head, so the request number is the context's bank request
        // sequence.
        Element root = HSB_DC_Packer.buildHead(getBizCode());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        // BASIC_ISO_DATE writes each date as eight digits, yyyyMMdd, with no separators.
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        return HSB_DC_Packer.buildCommonMsg(root);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // History queries use the same parser as today's, because both share one message format.
        return new EBBankDetailResponse(DetailParser.parseTodayDetail(request, responseStr));
    }

    @Override
    public void configFactory(ConnectionFactory connFactory) {
        HSB_DC_Packer.configFactory(connFactory);
    }
}
