/*
 * Builds and reads status queries for one overseas bank transfer, sent as XML. The per-payment
 * system field "pay_submit" picks the stage. While it is empty, pack sends a DLXPYAQY query
 * against the earlier submit request, and parse maps the returned stt to failed or still
 * submitted. When stt is P, parse sets the field to "true", so the next round's pack sends a
 * DLMTCQRY statement query by reference number and date window, and parse treats any matching
 * record as success. Within one round, pack and parse read the same field state, and both use the
 * request context's charset.
 */
package kd.ebg.aqap.banks.citic.amh.services.payment.oversea;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citic.amh.BankBusinessConfig;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // A batch of one matters because pack and parse read only the first PaymentInfo of the
        // request; any further entries would be ignored.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DLXPYAQY";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("海外资金转账请求状态查询", "CompanyQueryPayImpl_0", "ebg-aqap-banks-citic-amh",
                new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Safe only because getBatchSize returns 1; an empty list would throw
        // IndexOutOfBoundsException here.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String pay_submit = PaymentInfoSysFiled.get(paymentInfo, "pay_submit");
        String bankRefId = paymentInfo.getBankRefID();
        // Both stages need the bank reference: it becomes qryEbkNo in the request-status query and
        // refNum in the statement query.
        if (StringUtils.isEmpty(bankRefId)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("BankRefID为空，无法同步交易结果", "CompanyQueryPayImpl_1", "ebg-aqap-banks-citic-amh", new Object[0]));
        }

        if (StringUtils.isEmpty(pay_submit)) { // 未提交，查询提交指令的返回结果
            Element root = JDomUtils.createRoot("stream");
            JDomUtils.addChild(root, "action", "DLXPYAQY");// 交易代码
            JDomUtils.addChild(root, "userName", RequestContextUtils.getBankParameterValue("username"));//操作员柜员号
            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));//本地时间
            String prex = RequestContextUtils.getBankParameterValue("userprex");
            StringBuilder builder = new StringBuilder();
            // The ID is the bank parameter prefix, then today's yyyyMMdd date, then a number from
            // Sequence.getAutoincrementNumber(7). The same string fills both clientID and tranNo.
            builder.append(prex).append(date).append(Sequence.getAutoincrementNumber(7));
            JDomUtils.addChild(root, "clientID", builder.toString());
            JDomUtils.addChild(root, "tranNo", builder.toString());
            JDomUtils.addChild(root, "version", "1.0.0");//报文版本号
            JDomUtils.addChild(root, "channelFlag", prex);
            // pay_tranNo is a system field on the payment holding the transaction number of the
            // earlier submit request; without it the bank cannot match the query.
            String qryTranNo = PaymentInfoSysFiled.get(paymentInfo,"pay_tranNo");
            if(StringUtils.isEmpty(qryTranNo)){
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("qryTranNo为空，无法同步交易结果", "CompanyQueryPayImpl_7", "ebg-aqap-banks-citic-amh", new Object[0]));
            }
            JDomUtils.addChild(root, "qryTranNo", qryTranNo);
            JDomUtils.addChild(root, "qryEbkNo", bankRefId);
            JDomUtils.addChild(root, "qryMessType", "MT101");
            String encoding = RequestContextUtils.getCharset();
            String message = JDomUtils.root2String(root, encoding);
            return message;
        } else { // 已提交，查询交易结果
            Element root = JDomUtils.createRoot("stream");
            JDomUtils.addChild(root, "action", "DLMTCQRY");// 交易代码
            JDomUtils.addChild(root, "userName", RequestContextUtils.getBankParameterValue("username"));//操作员柜员号
            JDomUtils.addChild(root, "accNo", request.getHeader().getAcnt().getAccNo());
            // The search date prefers the submit success time and falls back to the insert time;
            // parse uses the same rule for its timeout check.
            LocalDateTime search = paymentInfo.getSubmitSuccessTime() == null ? paymentInfo.getInsertTime() : paymentInfo.getSubmitSuccessTime();
            if(search==null){
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("数据异常，查询日期为null", "CompanyQueryPayImpl_2", "ebg-aqap-banks-citic-amh", new Object[0]));
            }
            // 计算开始时间为search日期：yyyyMMdd
            String startDate = search.toLocalDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // 计算结束时间为：yyyyMMdd  [0-6]-昨天，[7,...]开始日期加6天
            String endDate = "";
            LocalDate now = LocalDate.now();
            // The window starts on the search date and ends yesterday. Once the search date is
            // more than 6 days back, the window is capped at 7 days. Example: searching from 10
            // days ago gives dayOff 10 and endDate = start + 6; searching from 3 days ago gives
            // dayOff 3 and endDate = yesterday.
            long dayOff = ChronoUnit.DAYS.between(search.toLocalDate(), now);
            if(dayOff > 6){  // [7,...]
                endDate = search.toLocalDate().plusDays(6).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            }else { // [1,6],0
                endDate = now.plusDays(-1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            }
            JDomUtils.addChild(root, "startDate", startDate);// 开始日期
            JDomUtils.addChild(root, "endDate", endDate);// 结束日期
            // Only the first 10 records from position 1 are requested; parse needs just the total
            // count, not the rows.
            JDomUtils.addChild(root, "pageNumber", "10");// 查询记录条数
            JDomUtils.addChild(root, "startRecord", "1");// 查询起始位置
            //0-今天，其它-非今天  AMH942 是当日报文查询  AMH940 是跨日查询。
            if(dayOff == 0){
                JDomUtils.addChild(root, "msgType", "AMH942");//消息类型AMH942(当日)  AMH940(跨日)
            }else{
                JDomUtils.addChild(root, "msgType", "AMH940");//消息类型AMH942(当日)  AMH940(跨日)
            }

            JDomUtils.addChild(root, "refNum", bankRefId);//参考号BankRefId 关键条件，必填
            JDomUtils.addChild(root, "foreignDCFlag", "D");
            String encoding = RequestContextUtils.getCharset();
            return JDomUtils.root2String(root, encoding);
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        String status = root.getChildText("status");  //响应码
        String statusText = root.getChildText("statusText");  //响应码文本
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String pay_submit = PaymentInfoSysFiled.get(paymentInfo, "pay_submit");
        if (StringUtils.isEmpty(pay_submit)) {
            // A status other than AAAAAAA, or an stt other than F, S or P, leaves the payment
            // state untouched, so the next scheduled query simply repeats this stage.
            if ("AAAAAAA".equalsIgnoreCase(status)) {  // 请求报文交易成功
                String stt = root.getChildText("stt");
                String sttDesc = root.getChildText("sttDesc");
                if("F".equalsIgnoreCase(stt)){  //查询成功，表示支付指令已退回
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,"", stt, sttDesc);
                }else if("S".equalsIgnoreCase(stt)){  // 处理中 保持已提交状态，其它主动调度继续查询
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", status, statusText);
                }else if("P".equalsIgnoreCase(stt)){  // 处理成功 本次不给成功，查MT103确认
                    // Setting the flag switches the next pack call to the DLMTCQRY statement
                    // query. The state stays SUBMITED until that query finds a record.
                    PaymentInfoSysFiled.set(paymentInfos, "pay_submit","true");  // 下次进行实际结果查询
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", status, statusText);
                }
            }
        } else {//实际查询
            // The bank's totalNum is the count of matching records. If the element is missing or
            // not numeric, Integer.parseInt throws NumberFormatException.
            int totalPages = Integer.parseInt(root.getChildText("totalNum"));
            if (totalPages >= 1) {  // 转账成功
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", status, statusText);
            } else {   // 转账未确认：未超时保持已提交，超时置为未知
                LocalDateTime search = paymentInfo.getSubmitSuccessTime() == null ? paymentInfo.getInsertTime() : paymentInfo.getSubmitSuccessTime();
                if(search==null){
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("数据异常，查询日期为null", "CompanyQueryPayImpl_2", "ebg-aqap-banks-citic-amh", new Object[0]));
                }
                // Before the timeout, no state is set, so the payment keeps its current state and
                // is queried again. After the timeout, it becomes UNKNOWN with the message
                // "交易未确认".
                if (BankBusinessConfig.isPayStateTimeout(search)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,ResManager.loadKDString("交易未确认", "CompanyQueryPayImpl_3", "ebg-aqap-banks-citic-amh", new Object[0]), status, statusText);
                }
            }
        }
        // The response wraps the same PaymentInfo list whose states were set in place above.
        return new EBBankPayResponse(paymentInfos);
    }


}
