/*
 * Sends a signing request for one account and returns the bank's sign ID and signing URL. pack
 * builds a JSON data object and wraps it in a BOCRequest message body. It sends the request
 * through BOCUtil.goRequest with the header's customer ID and returns what that call returns.
 * parse reads the sign ID and URL out of the data object that BOCUtil.handleResponse extracts.
 * configFactory points the connection at the sign-request endpoint with the JSON and routing
 * headers.
 */
package kd.ebg.aqap.banks.boc.opa.services.apply;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCRequest;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCUtil;
import kd.ebg.aqap.business.apply.atomic.AbstractApplyImpl;
import kd.ebg.aqap.business.apply.atomic.IApply;
import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ApplyImpl extends AbstractApplyImpl implements IApply {

    @Override
    public String pack(BankApplyRequest bankApplyRequest) {
        BOCRequest request = new BOCRequest();
        BOCRequest.MsgBody msgBody = new BOCRequest.MsgBody();
        JSONObject data = new JSONObject();
        // A new 18-character sequence is generated on every pack, so two packs of the same request
        // carry different request numbers.
        data.put("signReqNo", Sequence.gen18Sequence());
        // 签约有效期：当前日期起 364 天
        String validDate = LocalDate.now().plusDays(364).format(DateTimeFormatter.BASIC_ISO_DATE);
        data.put("validDate", validDate);
        data.put("accountNum", bankApplyRequest.getAcnt().getAccNo());
        data.put("accountName", bankApplyRequest.getAcnt().getAccName());
        // 功能列表，按功能代码升序排列
        JSONArray funcList = new JSONArray();
        String bsnStr = bankApplyRequest.getBsnStr();
        // A null or empty business string fails here, before any request is built or sent.
        if (StringUtils.isEmpty(bsnStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请选择要开通的功能", "ApplyImpl_0", "ebg-aqap-banks-boc-opa"));
        }
        // The split does not trim, so " 2" stays distinct from "2", and duplicates are kept. The
        // sort is by string order, so "3,1,2" becomes ["1","2","3"], while "10" would sort before
        // "2".
        ArrayList<String> bsnList = Lists.newArrayList(bsnStr.split(","));
        bsnList.sort(Comparator.naturalOrder());
        funcList.addAll(bsnList);
        data.put("functionList", funcList);
        msgBody.setData(data.toJSONString());
        request.setMsgBody(msgBody);
        return BOCUtil.goRequest(request, bankApplyRequest.getHeader().getCustomerID());
    }

    @Override
    public EBBankApplyResponse parse(BankApplyRequest bankApplyRequest, String s) {
        JSONObject data = BOCUtil.handleResponse(s);
        // A field missing from the data object comes back as null and is passed to
        // EBBankApplyResponse as is.
        String triSignId = data.getString("triSignId");
        String triSignUrl = data.getString("triSignUrl");
        EBBankApplyResponse result = new EBBankApplyResponse(triSignId, triSignUrl);
        return result;
    }

    @Override
    public String getDeveloper() {
        return "cw";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint and interaction_id here (lca0010) differ from the status query's (lca0011);
        // the remaining three headers are the same in both.
        factory.setUri("/eztdg-framework/igtb/sign/v1/signRequest");
        factory.setHttpHeader("from_product", "third");
        factory.setHttpHeader("target_product", "IGTBNET-LCA");
        factory.setHttpHeader("Content-type", "application/json");
        factory.setHttpHeader("interaction_id", "o.tdg.igtbnet-lca0010");
    }
}
