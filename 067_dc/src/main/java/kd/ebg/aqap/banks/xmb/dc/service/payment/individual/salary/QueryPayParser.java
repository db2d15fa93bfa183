/*
 * Reads a bank reply to a salary payment status query and writes a state onto the matching
 * PaymentInfo objects. The method checks the front-end reply head first, then the host result
 * code, and only then walks the detail rows. It matches each row to a payment by receiving account
 * and amount. It also updates the caller's QueryPayPage with the total and the running count of
 * rows seen, which a paging caller needs to know whether more pages remain.
 */
package kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class QueryPayParser {

    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {

    }

    /**
     * A front-end failure returns before the body is parsed, so the page query is left untouched
     * in that case.
     */
    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr, QueryPayPage pageQuery) throws EBServiceException {

        BankResponse response = Parser.parserMsgHead(rspStr);
        if (!"0000".equalsIgnoreCase(response.getResponseCode())) // 前置机返回失败
        {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(),
                    response.getResponseCode(), response.getResponseMessage());
            return;
        }
        Element root = Parser.getXmlRoot(rspStr);
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");

        String hostReturnCode = opResult.getChildTextTrim("hostReturnCode");
        String hostErrorMessage = opResult.getChildTextTrim("hostErrorMessage");

        String turnPageTotalNum = opResult.getChildTextTrim("turnPageTotalNum");
        // 明细部分
        Element listElement = opResult.getChild("list");
        // The list element may be absent; then rowList stays null and len stays 0, so no row is
        // read.
        List rowList = null == listElement ? null : listElement.getChildren("row");

        // A reply without turnPageTotalNum, as on a host error, counts as a total of 0; one that is
        // not numeric throws.
        int totalNum = StringUtils.isEmpty(turnPageTotalNum) ? 0 : Integer.parseInt(turnPageTotalNum);

        int len = 0;
        if (null != rowList) {
            len = rowList.size();
        }
        // Paging is updated before the host code is checked, so it advances even on a host error;
        // for example, a total of 25, a current count of 10 and 10 rows give a total of 25 and a
        // current count of 20.
        pageQuery.setTotalRecord(totalNum);
        pageQuery.setCurrentNum(pageQuery.getCurrentNum() + len);

        // 主机返回交易错误
        if (!"0000".equalsIgnoreCase(hostReturnCode))
        {
            // On a host error every payment in the batch is marked unknown, not failed, and the
            // host code and message are kept.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayParser_1", "ebg-aqap-banks-xmb-dc", new Object[0]), hostReturnCode, hostErrorMessage);
            return;
        }

        for (int i = 0; i < len; i++) {
            Element row = (Element) rowList.get(i);

            String recAccount = row.getChildTextTrim("recAccount");
            row.getChildTextTrim("recAccName");

            String amount = row.getChildTextTrim("amount");
            String state = row.getChildTextTrim("state");
            String bankRem = row.getChildTextTrim("bankRem");

            // A row that matches no payment by account and amount is skipped, and that payment
            // keeps its state.
            PaymentInfo payInfo = Parser.findPaymentInfo(paymentInfos, recAccount, amount);
            if (null == payInfo) {
                continue;
            }

            // State 0 maps to success, 1 to failure, 2 to still in process, and any other value to
            // unknown.
            if ("0".equalsIgnoreCase(state)) {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "QueryPayParser_2", "ebg-aqap-banks-xmb-dc", new Object[0]), state, bankRem);
            } else if ("1".equalsIgnoreCase(state)) {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "QueryPayParser_0", "ebg-aqap-banks-xmb-dc", new Object[0]), state, bankRem);
            } else if ("2".equalsIgnoreCase(state)) {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "QueryPayParser_3", "ebg-aqap-banks-xmb-dc", new Object[0]), state, bankRem);
            } else {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "QueryPayParser_1", "ebg-aqap-banks-xmb-dc", new Object[0]), state, bankRem);
            }
        }
    }

}
