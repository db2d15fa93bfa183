/*
 * Sends a salary payout batch of up to 500 payments as one CBE012 message and turns the bank reply
 * into a state for each payment. pack writes batch-wide fields from the first payment, one row per
 * payee and a running total of all amounts, then formats the tree as GBK, signs it and wraps it
 * with the login session id. parse checks the reply header first, then the host return code and
 * any rows the bank lists. A clean host code with no rows marks the batch submitted; anything else
 * marks the batch unknown, and each listed row is matched back to a payment by payee account and
 * amount. Status follow-up uses the QueryPayImpl in this package.
 */
package kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.xmb.dc.service.sign.SignService;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay
{
    @Override
    public int getBatchSize()
    {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass()
    {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest)
    {

        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        // The first payment supplies the serial number, payer account and summary for the whole
        // batch, so the array must not be empty.
        JDomUtils.addChild(opReq, "serialNo", paymentInfos[0].getPackageId());
        // When the bank parameter TEST_TIME is set, reqTime is its value followed by the current
        // HHmmss; otherwise reqTime is the full current date and time.
        String testTime = RequestContextUtils.getBankParameterValue("TEST_TIME");//测试用
        if(StringUtils.isEmpty(testTime)){
            JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        }else{
            JDomUtils.addChild(opReq, "reqTime", testTime+DateUtil.formatDate(new Date(),"HHmmss"));
        }
        Element ReqParam = JDomUtils.addChild(opReq,"ReqParam");
        JDomUtils.addChild(ReqParam,"payAccount",paymentInfos[0].getAccNo());
        // compNo comes from the bank parameters, not from the payments.
        JDomUtils.addChild(ReqParam,"compNo",RequestContextUtils.getBankParameterValue("compNo"));
        JDomUtils.addChild(ReqParam,"type","1006");
        // totalNum is the array length, so it counts every payment in the request.
        JDomUtils.addChild(ReqParam,"totalNum",String.valueOf(paymentInfos.length));
        // The totalAmt element is added empty here so it keeps its place before summary and list;
        // its text is filled in after the loop has summed the amounts.
        Element totalAmtElement=JDomUtils.addChild(ReqParam,"totalAmt");
        // Starting from "0.00" keeps at least two decimals in the total: amounts 100 and 200 give
        // "300.00", and 100.5 plus 200.25 give "300.75".
        BigDecimal totalAmt = new BigDecimal("0.00");//计算该总金额
        JDomUtils.addChild(ReqParam,"summary",paymentInfos[0].getExplanation());

        Element listElement = JDomUtils.addChild(ReqParam,"list");
        for(int i = 0,len =paymentInfos.length;i<len;i++)
        {
            totalAmt=totalAmt.add(paymentInfos[i].getAmount());
            Element row = JDomUtils.addChild(listElement,"row");
            JDomUtils.addChild(row,"recAccount",paymentInfos[i].getIncomeAccNo());
            JDomUtils.addChild(row,"recAccountName",paymentInfos[i].getIncomeAccName());
            JDomUtils.addChild(row,"amount",paymentInfos[i].getAmount().toString());
            JDomUtils.addChild(row,"thirdNo","");
        }
        totalAmtElement.setText(totalAmt.toString());

        String xmlMessage= Packer.packFormatXmlMsg(XCCBEBankData,"GBK");
        String signedData=SignService.sign(xmlMessage);
        String userID=LoginAndOut.getLoginAndOut().getLoginSessionId();

        // The business code matches the CBE012 returned by getBizCode.
        return Packer.packAll(userID,"CBE012",signedData);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr)
    {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        //解析报文头
        BankResponse response = Parser.parserMsgHead(rspStr);
        // A header response code other than "0000" fails every payment in the batch with the
        // header code and message, and the body is never read.
        if(!"0000".equalsIgnoreCase(response.getResponseCode()))
        {
            EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.FAIL, ResManager.loadKDString("交易失败","PaymentImpl_6","ebg-aqap-banks-xmb-dc",new Object[0]),response.getResponseCode(),response.getResponseMessage() );
            return new EBBankPayResponse(Arrays.asList(paymentInfos));
        }else {
            // The body is read along opRep, opResult and list, and the host code and message apply
            // to the batch as a whole.
            Element root = Parser.getXmlRoot(rspStr);
            Element opRep = root.getChild("opRep");
            Element opResult = opRep.getChild("opResult");
            String hostReturnCode = opResult.getChildTextTrim("hostReturnCode");
            String hostErrorMessage = opResult.getChildTextTrim("hostErrorMessage");
            Element listElement = opResult.getChild("list");
            List rowList =listElement.getChildren("row");

            // Only a "0000" host code with no rows counts as accepted and gives SUBMITED for all
            // payments; a "0000" code that still lists rows goes to the else branch.
            if("0000".equalsIgnoreCase(hostReturnCode)&&(rowList == null||rowList.size() ==0))
            {
                EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.SUBMITED,ResManager.loadKDString("银行处理中","PaymentImpl_7","ebg-aqap-banks-xmb-dc",new Object[0]),hostReturnCode,hostErrorMessage );
                return new EBBankPayResponse(Arrays.asList(paymentInfos));
            }else {
                // Every payment is set to UNKNOWN first so that payments without a row also get a
                // state; the rows then only change the error message.
                EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.UNKNOWN,ResManager.loadKDString("疑似整批交易失败，请同步交易结果。","PaymentImpl_8","ebg-aqap-banks-xmb-dc",new Object[0]),hostReturnCode,"");
                for (int i=0,len=rowList.size();i< len;i++)
                {
                    Element row = (Element)rowList.get(i);
                    String recAccount = row.getChildTextTrim("recAccount");
                    row.getChildTextTrim("recAccName");
                    String amount = row.getChildTextTrim("amount");
                    String errorMsg = row.getChildTextTrim("errorMsg");
                    //修改每笔的状态
                    PaymentInfo payInfo = Parser.findPaymentInfo(paymentInfos,recAccount, amount);
                    // A row is tied to a payment only through payee account and amount text; a
                    // matched payment stays UNKNOWN but takes the row's errorMsg in place of the
                    // blank message set above.
                    if(payInfo == null)
                    {
                        errorMsg = ResManager.loadKDString("未找到该笔交易，无法确定交易失败的错误信息。","PaymentImpl_9","ebg-aqap-banks-xmb-dc",new Object[0]);
                    }else{
                        EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN, ResManager.loadKDString("疑似整批交易失败，请同步交易结果。", "PaymentImpl_8","ebg-aqap-banks-xmb-dc", new Object[0]),
                                hostReturnCode, errorMsg);
                    }
                }
                // All payments are returned, whether or not a row matched them.
                return new EBBankPayResponse(Arrays.asList(paymentInfos));

            }

        }
    }

    @Override
    public String getBizCode()
    {
        return "CBE012";
    }

    @Override
    public String getBizDesc()
    {
        return ResManager.loadKDString("代发工资","PaymentImpl_10","ebg-aqap-banks-xmb-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfos)
    {
        return false;
    }

    /**
     * 通信模板配置入口
     */
    @Override
    public void configFactory(ConnectionFactory factory)
    {
        // The header is set after the superclass setup and declares GBK XML, matching the encoding
        // of the message body.
        super.configFactory(factory);
        // 设置指定的头部
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }

    @Override
    public String getDeveloper() {
        return "sample_dev";
    }
}
