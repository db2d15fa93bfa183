/*
 * Fetches counterparty account details for a single transaction whose counterparty the detail-list
 * reply left incomplete. completeOppAcntInfo skips the lookup when the payee number and name are
 * both already present; otherwise querySingleDetailInfo packs a business-code 0004 request from
 * the transaction's identifying fields, sends it over its own connection, and lets parseRecvMsg
 * copy the account and payee fields into the SingleDetailInfo. The debit/credit flag then chooses
 * which of those two pairs becomes the counterparty on the DetailInfo.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.detail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SingleDetialImpl extends AbstractImpl {
    private String packSendMsg(SingleDetailInfo singleDetail){
        // The session ID is obtained the same way as in DetailImpl.pack.
        String sessionId = new LoginImpl().getSessionID();
        Element root = Packer.createCommonHead("0004",sessionId);
        List<Map<String, String>> bodyList = new ArrayList<>(1);
        Map<String, String> param = new LinkedHashMap<>(16);
        // Request keys are camelCase, unlike the underscore tags read from replies; each value is
        // passed through unchanged from the list reply.
        param.put("transDate", singleDetail.getTransDate());
        param.put("tranAmount", singleDetail.getTranAmount());
        param.put("remark", singleDetail.getRemark());
        param.put("coreSerialNum", singleDetail.getCoreSerialNum());
        param.put("seqNo", singleDetail.getSeqNo());
        param.put("channelFlag", singleDetail.getChannelFlag());
        param.put("summaryCode", singleDetail.getSummaryCode());
        param.put("accountNo", singleDetail.getAccountNo());
        param.put("uuid",singleDetail.getUuid());
        param.put("transNo",singleDetail.getTransNo());
        // dataFlag carries the value the list reply gave as date_Flag.
        param.put("dataFlag",singleDetail.getDataFlag());
        bodyList.add(param);
        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    private void parseRecvMsg(SingleDetailInfo singleDetail, String rspStr){
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parserMsgHead(root);
        // A non-success code is ignored: the fields stay as they were, and the caller still
        // assigns whatever they hold, which may be empty.
        if (!"000000".equals(response.getResponseCode())) {
            return;
        }
        Element body = root.getChild("body");
        String accountNo = body.getChildTextTrim("account_no");
        String accountName = body.getChildTextTrim("account_name");
        String payeeAccountName = body.getChildTextTrim("payee_account_name");
        String payeeAccountNo = body.getChildTextTrim("payee_account_no");

        // All four fields are copied even when empty; completeOppAcntInfo picks one pair of them
        // by the debit/credit flag.
        singleDetail.setAccountNo(accountNo);
        singleDetail.setAccountName(accountName);
        singleDetail.setPayeeAccountNo(payeeAccountNo);
        singleDetail.setPayeeAccountName(payeeAccountName);
    }

    private boolean needQueryOppAcntInfo(SingleDetailInfo detail){
        // True when either payee field is empty, so a single missing value is enough to trigger
        // the query.
        return StringUtils.isEmpty(detail.getPayeeAccountNo())
            || StringUtils.isEmpty(detail.getPayeeAccountName());
    }

    /**
     * 补充DetailInfo对方账户信息
     */
    public void completeOppAcntInfo(SingleDetailInfo singleDetail, DetailInfo detail){
        if(!needQueryOppAcntInfo(singleDetail)){
            return;
        }

        // Any failure here, including the service exception from querySingleDetailInfo, is
        // rewrapped with a lookup-failed message, which stops DetailImpl.parse for the whole page.
        try{
            //查询单笔明细接口
            this.querySingleDetailInfo(singleDetail);

            // 判断借贷标志
            if ("0".equalsIgnoreCase(singleDetail.getCdFlag())) {
                // Flag 0 (debit) takes the payee side of the reply; every other flag takes the
                // account side, and DetailImpl only passes 0 or 1.
                detail.setOppAccNo(singleDetail.getPayeeAccountNo());
                detail.setOppAccName(singleDetail.getPayeeAccountName());
            } else {
                detail.setOppAccNo(singleDetail.getAccountNo());
                detail.setOppAccName(singleDetail.getAccountName());
            }
        }catch(Exception ex){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("单笔明细信息查询失败,参考原因:", "SingleDetialImpl_0",
                "ebg-aqap-banks-shrcb-dc", new Object[0]), ex);
        }
    }

    private void querySingleDetailInfo(SingleDetailInfo detail){
        try {
            String rqstStr = packSendMsg(detail);
            // Connection setup follows the AbstractImpl steps in order: factory, this class's
            // endpoint config, connection, then open.
            ConnectionFactory factory = getConnectionFactory();
            configFactory(factory);
            IConnection conn = getConnection(factory);
            openConnection(conn);

            try (OutputStream os = getOutputStream(conn)) {
                // The request is written and its stream closed before the response stream is
                // opened, so the whole request is sent before reading begins.
                send(os, rqstStr);
                closeOutputStreamQuietly(os);
                try (InputStream is = getInputStream(conn)) {
                    String rspStr = recv(is);
                    closeInputStreamQuietly(is);
                    parseRecvMsg(detail, rspStr);
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Mirrors DetailImpl.configFactory so this query reaches the same servlet with the same
     * header.
     */
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}
