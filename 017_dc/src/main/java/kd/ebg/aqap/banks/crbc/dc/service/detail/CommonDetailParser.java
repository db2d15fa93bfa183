/*
 * Turns bank transaction-detail XML nodes into DetailInfo records, and both the history and the
 * current-day queries use it because their responses carry the same STRUCT elements. For each node
 * it reads the child fields and builds a timestamp from the date and time. It puts the amount on
 * the credit or the debit side according to the C/D flag, copies counterparty data and the
 * requesting account, and attaches a JSON form of the node. An exception while building one record
 * is logged and only that record is dropped, so the response can hold fewer entries than the input
 * list.
 */
package kd.ebg.aqap.banks.crbc.dc.service.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

/**
 * 获取明细共用的解析器，历史、当日明细解析逻辑一样
 *
 */
public class CommonDetailParser {
    /***********************************明细通用字段*******************************************
     * SEQ_NO 流水序号
     * CR_DR_MAINT_IND 借贷标志 C/D
     * TRAN_AMT 交易金额
     * CCY 货币代码
     * TRAN_TIME 交易时间 HHmmss
     * TRAN_DATE 交易日期 yyyyMMdd
     * ACTUAL_BAL_AMT 现金账户余额
     * TFR_ACCT_NO 对方账号
     * TFR_ACCT_NAME 对方名称
     * TFR_ACCT_BRANCH 交易机构
     * TRAN_NOTE 备注
     * SEQ_ACC_NO 记账序列
     * *********************************************************************************************/

    /**
     * 将明细节点逐条解析为明细信息，解析失败的记录跳过
     *
     * @param bankDetailRequest
     * @param list
     * @return
     */
    public static EBBankDetailResponse parseDetail(BankDetailRequest bankDetailRequest, List<Element> list) {
        // The logger is fetched on every call; it only reports records that failed to parse.
        EBGLogger logger = EBGLogger.getInstance().getLogger(CommonDetailParser.class);
        // The capacity of 16 is only an initial size hint; the list grows with the input.
        List<DetailInfo> DetailList = new ArrayList<>(16);
        for (Element detailElement : list) {
            DetailInfo detailInfo = new DetailInfo();
            try {
                String currency = detailElement.getChildText("CCY");
                String cdFlag = detailElement.getChildText("CR_DR_MAINT_IND");
                String amount = detailElement.getChildText("TRAN_AMT");
                String transTime = detailElement.getChildText("TRAN_TIME");
                String transDate = detailElement.getChildText("TRAN_DATE");
                String balance = detailElement.getChildText("ACTUAL_BAL_AMT");
                String oppAccName = detailElement.getChildText("TFR_ACCT_NAME");
                String oppAccNo = detailElement.getChildText("TFR_ACCT_NO");
                String oppBankName = detailElement.getChildText("TFR_ACCT_BRANCH");
                detailElement.getChildText("SEQ_NO");
                String explanation = detailElement.getChildText("TRAN_NOTE");
                String seqAccNo = detailElement.getChildText("SEQ_ACC_NO");

                detailInfo.setCurrency(currency);    //币种
                // TRAN_DATE is parsed with the yyyyMMdd pattern, and the same raw string is reused
                // below to build the full timestamp.
                detailInfo.setTransDate(LocalDateUtil.parserDate(transDate, "yyyyMMdd"));    //交易日期

                // A missing time defaults to midnight, so a record without TRAN_TIME still gets a
                // timestamp instead of failing.
                if (StringUtils.isEmpty(transTime)) {    //交易时间
                    transTime = "000000";
                }
                // A six-digit HHmmss value is prefixed with the date to form a 14-character
                // yyyyMMddHHmmss string; for example, time 093015 becomes the date followed by
                // 093015. Values of any other length are passed to parseDateTime unchanged.
                if (transTime.length() == 6) {
                    transTime = transDate + transTime;
                }
                detailInfo.setTransTime(LocalDateUtil.parseDateTime(transTime));

                // An empty amount throws, and the catch below skips the record rather than storing
                // it with a zero amount.
                if (StringUtils.isEmpty(amount)) {    //交易金额
                    throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailAmountEmptyErrorTips());
                } else {
                    // C means credit and D means debit, and the opposite side is set to zero, so
                    // exactly one of the two amounts carries the value. Any other flag, including
                    // a missing one, throws and the record is skipped.
                    if ("C".equals(cdFlag)) {
                        detailInfo.setCreditAmount(BigDecimalHelper.str2BigDecimal(amount));
                        detailInfo.setDebitAmount(BigDecimal.ZERO);
                    } else if ("D".equals(cdFlag)) {
                        detailInfo.setCreditAmount(BigDecimal.ZERO);
                        detailInfo.setDebitAmount(BigDecimalHelper.str2BigDecimal(amount));
                    } else {
                        throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailCDFlagErrorTips(cdFlag));
                    }
                }

                detailInfo.setBalance(BigDecimalHelper.str2BigDecimal(balance));    //账户余额

                detailInfo.setOppAccName(oppAccName);    //对方户名
                detailInfo.setOppAccNo(oppAccNo);    //对方账号
                detailInfo.setOppBankName(oppBankName);    //对方银行名称
                // SEQ_ACC_NO, the bookkeeping sequence, becomes the bank detail number.
                detailInfo.setBankDetailNo(seqAccNo);
                detailInfo.setExplanation(explanation);
                // Account name and number come from the request, not from the response node.
                detailInfo.setAccName(bankDetailRequest.getAcnt().getAccName());
                detailInfo.setAccNo(bankDetailRequest.getAcnt().getAccNo());

                // The whole node is serialized into structured JSON and kept on the record
                // alongside the mapped fields.
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(detailElement);
                detailInfo.setJsonMap(jsonStr);
            } catch (Exception e) {
                // Only the message is logged, and the loop continues, so one bad record does not
                // stop the rest of the page.
                logger.error(e.getMessage());
                continue;
            }
            // This line is reached only when every step above succeeded, so the list holds only
            // complete records.
            DetailList.add(detailInfo);
        }
        return new EBBankDetailResponse(DetailList);
    }
}
