/*
 * Transaction detail service answering both the today and the history interfaces with one request
 * and one parser. recv strips the frame through TCommon, pack builds the request, and parse wraps
 * the parsed detail list. getBizCode returns the query-detail constant.
 */
package kd.ebg.aqap.banks.sjb.cms.services.detail;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;

/**
 * 交易明细查询（200110 交易），当日与历史同一报文，不分页。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest request) {
        // The same packer serves both interfaces. The current page from AbstractDetailImpl is
        // passed on as it is.
        return DetailPacker.packHisDetail(request, getCurrentPage());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        // Today and history replies both go through parseTodayDetail, and its result is wrapped in
        // a new EBBankDetailResponse.
        return new EBBankDetailResponse(DetailParser.parseTodayDetail(request, response));
    }

    @Override
    public String recv(InputStream inputStream) {
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_QueryDetail;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}
