/*
 * Builds the bank's account detail query and turns its reply into transaction records. pack
 * combines a head carrying the detail service id and a fresh sequence with a body built from the
 * request. parse hands the reply to parseTodayDetail, which checks the bank result, reads the
 * record and field counts, gets the row content through ResponseParser and maps each row with
 * parseRecord. Each row becomes a DetailInfo holding the parties, date and time, a debit or credit
 * amount, an explanation, the balance and a JSON string of receipt keys. One bad row fails the
 * whole query instead of being skipped.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzccb.dc.service.constant.CodeConstant;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.RequestPacker;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.ResponseParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // The "0" flag and fresh sequence differ from the payment submit, which passes "1" and the
        // batch's own sequence id.
        Element head = RequestPacker.getHeadPackerData(CodeConstant.SERVICE_ID_DETAIL, "0", Sequence.genSequence());
        Element body = RequestPacker.getDetailRequestBody(bankDetailRequest);
        String requestStr = RequestPacker.getRequest(head, body);
        return requestStr;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String res) {
        // The request is not used; the result depends on the reply alone.
        return parseTodayDetail(res);
    }

    /**
     * A bank-level failure or a parse error inside the body escapes as an exception. An empty
     * result gives a response with no rows.
     */
    public EBBankDetailResponse parseTodayDetail(String response) {
        // The success check runs outside the try below, so whatever it throws reaches the caller
        // without being rewrapped.
        Element element = CommonUtil.getResponseElement(response);
        // 校验银行响应是否成功
        CommonUtil.resSuccessCheck(element);
        List<DetailInfo> details = new ArrayList<>(16);
        try {
            Element body = element.getChild("body");

            Element head = element.getChild("head");

            String recordNumStr = body.getChildTextTrim("record_num");
            String fieldNumStr = body.getChildTextTrim("field_num");
            // file_flag comes from the head, not the body, and is passed to ResponseParser with
            // the body to get the content.
            String fileFlag = head.getChildTextTrim("file_flag");

            // Either count missing ends the query with no rows; the file flag is not checked here.
            if (StringUtils.isEmpty(fieldNumStr) || StringUtils.isEmpty(recordNumStr)) {
                logger.info("====本次交易明细查询返回结果为空，无交易明细===");
                return new EBBankDetailResponse(details);
            }
            // A non-numeric count throws here and is rethrown below as a service exception.
            int fieldNum = Integer.parseInt(fieldNumStr);
            int recordNum = Integer.parseInt(recordNumStr);
            if (fieldNum <= 0 || recordNum <= 0) {
                logger.info("===本次交易明细查询返回结果为空，无交易明细===");
                return new EBBankDetailResponse(details);
            }
            String content = ResponseParser.resContentHandle(body, fileFlag);
            // The bank's own counts go along with the content, and the loop then walks however
            // many rows come back.
            String[][] rs = ResponseParser.parseContent(content, recordNum, fieldNum);
            for (int k = 0; k < rs.length; k++) {
                String[] detailArray = rs[k];
                DetailInfo detailInfo;
                // A bad row is logged and fails the query, so no record goes missing.
                try {
                    detailInfo = parseRecord(detailArray);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    // Rethrowing sends the row error to the outer catch, which logs it a second
                    // time and wraps it.
                    throw e;
                }
                details.add(detailInfo);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Only the message survives the wrap, so a NumberFormatException from a count or an
            // amount reaches the caller as text alone.
            throw EBExceiptionUtil.serviceException(e.getMessage());
        }
        logger.info("===解析<交易明细>报文结束===");
        return new EBBankDetailResponse(details);

    }

    /**
     * Reads fixed column positions, so a row needs at least 36 fields; shorter rows throw and fail
     * the query.
     */
    private DetailInfo parseRecord(String[] detailArray) {
        DetailInfo detailInfo = new DetailInfo();
        detailInfo.setAccNo(detailArray[1]);// 本方账号
        detailInfo.setAccName(detailArray[7]);// 本方账号名称
        detailInfo.setOppAccNo(detailArray[8]);// 对方账号
        detailInfo.setOppAccName(detailArray[10]);// 对方账户名称
        detailInfo.setBankName(detailArray[11]);// 对方开户行名
        detailInfo.setCurrency(detailArray[2]);// 交易币种
        String tranDate = detailArray[3];// 交易日期
        String tranTime = detailArray[4];// 交易时间
        // 设置交易日期和交易时间，交易时间为空时按零点处理
        if (!StringUtils.isEmpty(tranDate)) {
            detailInfo.setTransDate(LocalDateUtil.parserDate(tranDate));
            if (!StringUtils.isEmpty(tranTime)) {
                // Date and time text are joined with no separator and parsed as one value.
                tranDate += tranTime;
                detailInfo.setTransTime(LocalDateUtil.parseDateTime(tranDate));
            } else {
                detailInfo.setTransTime(LocalDateUtil.parseDateTime(tranDate + "000000"));
            }
        } else {
            // With no date, neither transDate nor transTime is set, yet the row is still kept.
            logger.info("====返回的tr_acdt为空====");
        }
        String tranFlag = detailArray[23];// 借贷标志D、C
        String amt = detailArray[24];// 金额
        // The flag is matched ignoring case, so d and c work too. The side not named is set to
        // 0.00. An amount that is not a number throws from the BigDecimal constructor.
        if ("D".equalsIgnoreCase(tranFlag)) {
            detailInfo.setDebitAmount(new BigDecimal(amt));
            detailInfo.setCreditAmount(new BigDecimal("0.00"));
        } else if ("C".equalsIgnoreCase(tranFlag)) {
            detailInfo.setDebitAmount(new BigDecimal("0.00"));
            detailInfo.setCreditAmount(new BigDecimal(amt));
        } else {
            // Any other flag, including an empty one, fails this row and so the whole query.
            throw EBExceiptionUtil
                    .serviceException(ShowTipUtil.getDetailCDFlagErrorTips(tranFlag));
        }
        String postscript = detailArray[35];// 交易附言
        String summary = detailArray[34];// 摘要
        // The postscript wins over the summary; the summary is used only when the postscript is
        // empty.
        if (!StringUtils.isEmpty(postscript)) {
            detailInfo.setExplanation(postscript);
        } else {
            detailInfo.setExplanation(summary);
        }
        // 企业云平台流水号
        if (postscript != null && postscript.indexOf("@KD") >= 0) {
            // Only the text before the first @KD is stored, e.g. X12@KD9 stores X12; a postscript
            // starting with @KD stores an empty string.
            DetailSysFiled.set(detailInfo, "KDRetFlag", postscript.substring(0, postscript.indexOf("@KD")));
        }
        String balance = detailArray[25];//余额
        detailInfo.setBalance(BigDecimalHelper.str2BigDecimalForBalance(balance, true));

        // Receipt fields are kept as one JSON string on the record, under the bank's own field
        // names.
        JSONObject receiptJson = new JSONObject();
        receiptJson.put("serial_no", detailArray[0]);
        receiptJson.put("acno", detailArray[1]);
        receiptJson.put("cur_code", detailArray[2]);
        receiptJson.put("tr_acdt", detailArray[3]);
        // The platform serial number is taken from the last column, so it follows the row's actual
        // length rather than a fixed index.
        receiptJson.put("platform_serial_no", detailArray[detailArray.length - 1]);
        receiptJson.put("postscript", postscript);
        receiptJson.put("purpose", summary);

        detailInfo.setJsonMap(receiptJson.toJSONString());
        return detailInfo;

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The detail service id doubles as the business code.
        return CodeConstant.SERVICE_ID_DETAIL;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户明细","DetailImpl_0","ebg-aqap-banks-lzccb-dc",new Object[0]);
    }
}
