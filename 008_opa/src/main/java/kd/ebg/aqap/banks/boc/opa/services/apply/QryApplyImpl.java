/*
 * Queries the state of a signing by its tri-sign ID and turns the bank's one-letter status into an
 * ApplyStatusEnum id with a localized description. The request body carries only the tri-sign ID,
 * taken from the request's third voucher, and is sent through BOCUtil.goRequest with the customer
 * ID. Only a valid ("V") result has a side effect: it saves the tri-sign ID as a property of the
 * account. That saved value is what BankBussinessConfig.getTriSignId later returns for the
 * account. Any status outside V, W, F and T raises a service exception.
 */
package kd.ebg.aqap.banks.boc.opa.services.apply;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.BankBussinessConfig;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCRequest;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCUtil;
import kd.ebg.aqap.business.apply.atomic.AbstractQueryApplyImpl;
import kd.ebg.aqap.business.apply.atomic.IQueryApply;
import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.common.constant.ApplyStatusEnum;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.service.properties.ObjectPropertyService;
import kd.ebg.egf.common.log.EBGLogger;

public class QryApplyImpl extends AbstractQueryApplyImpl implements IQueryApply {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QryApplyImpl.class);


    @Override
    public String pack(BankQueryApplyRequest bankQueryApplyRequest) {
        BOCRequest request = new BOCRequest();
        BOCRequest.MsgBody msgBody = new BOCRequest.MsgBody();
        JSONObject data = new JSONObject();
        // The third voucher is the triSignId that ApplyImpl.parse received from the sign request.
        data.put("triSignId", bankQueryApplyRequest.getThirdVoucher());
        msgBody.setData(data.toJSONString());
        request.setMsgBody(msgBody);
        return BOCUtil.goRequest(request, bankQueryApplyRequest.getHeader().getCustomerID());
    }

    @Override
    public EBBankQueryApplyResponse parse(BankQueryApplyRequest bankQueryApplyRequest, String s) {
        EBBankQueryApplyResponse result = new EBBankQueryApplyResponse();
        JSONObject data = BOCUtil.handleResponse(s);
        String status = data.getString("status");
        // The comparisons ignore case, so "v" is treated like "V". After a match, status holds the
        // enum id turned into a string rather than the bank's letter.
        if (("V").equalsIgnoreCase(status)) {
            // V-签约解约结果有效
            status = ApplyStatusEnum.SUCCESS.getId() + "";
            result.setDesc(ResManager.loadKDString("签约成功", "QryApplyImpl_0", "ebg-aqap-banks-boc-opa"));
            // The property service is looked up from the Spring context on each call. It saves
            // under key TRI_SIGN_ID, with the voucher as value, for the request's account number.
            // This happens only on V, so a pending, failed or cancelled signing leaves the
            // account's stored ID unchanged.
            ObjectPropertyService service = SpringContextUtil.getBean(ObjectPropertyService.class);
            service.saveAcntProperties(BankBussinessConfig.TRI_SIGN_ID, bankQueryApplyRequest.getThirdVoucher(), bankQueryApplyRequest.getAccountNo());
        } else if (("W").equalsIgnoreCase(status)) {
            // W-签约解约结果待签署
            status = ApplyStatusEnum.PENDING_GRANT.getId() + "";
            result.setDesc(ResManager.loadKDString("待签署", "QryApplyImpl_1", "ebg-aqap-banks-boc-opa"));
        } else if (("F").equalsIgnoreCase(status)) {
            // F-签约解约结果失败
            status = ApplyStatusEnum.FAIL.getId() + "";
            result.setDesc(ResManager.loadKDString("签约失败", "QryApplyImpl_2", "ebg-aqap-banks-boc-opa"));
        } else if (("T").equalsIgnoreCase(status)) {
            // T-已解约
            status = ApplyStatusEnum.CANCEL_APPLY.getId() + "";
            result.setDesc(ResManager.loadKDString("已解约", "QryApplyImpl_3", "ebg-aqap-banks-boc-opa"));
        }
        else{
            // A null status also reaches this branch, because equalsIgnoreCase(null) is false. The
            // raw status is passed with the message, so the error shows the unexpected value.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回了错误的状态码：", "QryApplyImpl_4", "ebg-aqap-banks-boc-opa"),status);
        }
        // The account number and voucher are copied from the request, not read from the bank's
        // response.
        result.setAccNo(bankQueryApplyRequest.getAccountNo());
        result.setThirdVoucher(bankQueryApplyRequest.getThirdVoucher());
        result.setStatus(status);
        return result;
    }

    @Override
    public String getDeveloper() {
        return null;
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
        // The status query has its own endpoint and interaction_id (lca0011), while the other
        // three headers match ApplyImpl.
        factory.setUri("/eztdg-framework/igtb/sign/v1/signQueryDetail");
        factory.setHttpHeader("from_product", "third");
        factory.setHttpHeader("target_product", "IGTBNET-LCA");
        factory.setHttpHeader("Content-type", "application/json");
        factory.setHttpHeader("interaction_id", "o.tdg.igtbnet-lca0011");
    }
}
