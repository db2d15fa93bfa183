/*
 * Fetches transaction details for an account in pages of ten records. pack sends the current
 * record position through DetailPacker, and parseDetail turns each reply's record list into
 * DetailInfo entries. Paging state lives in the inherited current-page and last-page fields: pack
 * moves a position of "0" to "1", and parseDetail either advances it by 10 when isLastPage reports
 * more records or marks the last page. A reply with code 000000 yields records, SE50043 yields an
 * empty list, and any other code raises a service exception.
 */
package kd.ebg.aqap.banks.ncb.dc.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ncb.dc.helper.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
    }

    @Override
    public String getDeveloper() {
        return "lwc";
    }

    @Override
    public String getBizCode() {
        return "0003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细", "DetailImpl_0", "ebg-aqap-banks-ncb-dc", new Object[0]);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // When the stored page value is "0", it is rewritten to "1" and saved back, so the first
        // request starts at position 1 and later steps of 10 give 11, 21 and so on.
        String pageTag = getCurrentPage();
        if ("0".equals(pageTag)) {
            pageTag = "1";
            this.setCurrentPage(pageTag);
        }
        return new DetailPacker().packHisDetail(bankDetailRequest, pageTag);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        return new EBBankDetailResponse(this.parseDetail(bankDetailRequest, rspStr));
    }

    /**
     * 是否分页
     * 如果需要分页，返回真
     * 如果是全量获取，返回假
     */
    public boolean isSupportPage() {
        return true;
    }

    public List<DetailInfo> parseDetail(BankDetailRequest request, String rspStr) {
        List<DetailInfo> detailList = new ArrayList<>();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parserCommonInfo(root);

        //获取总笔数，如果小于10则是最后一页，否则就不是查询下一页
        if (!isLastPage(bankResponse, root)) {
            // The step of 10 matches the ten-record page that isLastPage assumes, so position 1
            // becomes 11 for the next request.
            int nextPageTag = Integer.parseInt(getCurrentPage()) + 10;
            setCurrentPage(nextPageTag);
        } else {
            setLastPage(true);
        }

        if ("000000".equals(bankResponse.getResponseCode())) {
            Element resBody = JDomUtils.getChildElement(root, "body");
            Element list = JDomUtils.getChildElement(resBody, "tran_record_list");
            List records = list.getChildren("record");
            // Account number and name are read once from the body and copied onto every record.
            String accNo = JDomUtils.getChildText(resBody, "acct_no");
            String accName = JDomUtils.getChildText(resBody, "acct_name");

            // A record that fails to parse is logged and fails the whole query, so no transaction
            // goes missing from the returned list.
            for (int i = 0; i < records.size(); i++) {
                Element record = (Element) records.get(i);
                DetailInfo detail = new DetailInfo();
                try {
                    // The currency comes from the request, not from the record.
                    detail.setCurrency(request.getBankCurrency());
                    detail.setOppAccNo(JDomUtils.getChildText(record, "payee_account_no"));
                    detail.setOppAccName(JDomUtils.getChildText(record, "payee_account_name"));
                    detail.setAccName(accName);
                    detail.setAccNo(accNo);
                    String core_seq_no = JDomUtils.getChildText(record, "core_seq_no");
                    String transferDate = JDomUtils.getChildText(record, "tran_date");
                    String transferTime = JDomUtils.getChildText(record, "tran_time"); //090011

                    try {
                        // Date and time are joined with a space, so a yyyyMMdd date with time
                        // 090011 gives 09:00:11 on that day. Any parse failure is rethrown as a
                        // service exception with a format message.
                        detail.setTransTime(LocalDateTime.parse(transferDate + " " + transferTime, DateTimeFormatter.ofPattern("yyyyMMdd HHmmss")));
                        detail.setTransDate(LocalDateUtil.parserDate(transferDate));
                    } catch (Exception e) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易时间转换格式错误。", "DetailImpl_1", "ebg-aqap-banks-ncb-dc", new Object[0]), e);
                    }

                    // A tran_amount value that the BigDecimal constructor rejects throws here, and
                    // the outer catch turns it into a service exception.
                    BigDecimal amount = new BigDecimal(JDomUtils.getChildText(record, "tran_amount"));
                    // getChildTextTrim returns null when cd_flag is absent, and the
                    // equalsIgnoreCase call below then throws, which the outer catch also turns
                    // into a service exception.
                    String CDFlag = record.getChildTextTrim("cd_flag");
                    // D fills the debit side and C the credit side, each with the other side set
                    // to zero; any other flag makes the record fail.
                    if (CDFlag.equalsIgnoreCase("D")) {
                        detail.setDebitAmount(amount);
                        detail.setCreditAmount(new BigDecimal(0));
                    } else if (CDFlag.equalsIgnoreCase("C")) {
                        detail.setDebitAmount(new BigDecimal(0));
                        detail.setCreditAmount(amount);
                    } else {
                        throw EBExceiptionUtil.serviceException(
                                ShowTipUtil.getDetailCDFlagErrorTips(CDFlag)
                        );
                    }
                    BigDecimal balance = BigDecimalHelper.str2BigDecimalForBalance(
                            record.getChildTextTrim("curbal"), true
                    );
                    detail.setBalance(balance);
                    detail.setUseCn(JDomUtils.getChildText(record, "pay_usage"));
                    detail.setExplanation(JDomUtils.getChildText(record, "remark"));
                    // The whole record element, not only the fields read above, is passed to
                    // MatchRule to produce the JSON stored on the detail.
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(record);
                    detail.setJsonMap(jsonStr);
                    detail.setBankDetailNo(core_seq_no);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                }
                // A detail is added only after every field above was set without an exception.
                detailList.add(detail);
            }
        } else if (!"SE50043".equals(bankResponse.getResponseCode())) {
            String.format(ResManager.loadKDString("明细查询失败 :%1$s。", "DetailImpl_3", "ebg-aqap-banks-ncb-dc", new Object[0]),
                    bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(
                    ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage())
            );
        }
        return detailList;
    }

    /**
     * true 是最后一页，false 就不是
     */
    public boolean isLastPage(BankResponse bankResponse, Element root) {
        // A non-success code ends paging, so no further page is requested after an error.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            logger.info("最后一页：返回码不是成功码");
            return true;
        }
        Element body = JDomUtils.getChildElement(root, "body");
        // Both counts are parsed before the list checks, so a missing or non-numeric count throws
        // NumberFormatException here instead of ending paging.
        int currentCount = Integer.parseInt(body.getChildText("current_count"));
        int totalCount = Integer.parseInt(body.getChildText("total_count"));
        Element list = JDomUtils.getChildElement(body, "tran_record_list");
        if (list == null) {
            return true;
        }
        List records = list.getChildren("record");
        if (records == null) {
            return true;
        }
        // A short page ends paging whatever total_count says; for example, 7 records means last
        // page.
        if (records.size() < 10) {
            logger.info("当前笔数小于10，为最后一页");
            return true;
        }
        // A full page starting at position currentCount ends at record currentCount + 9. For
        // example, currentCount 11 with total_count 20 gives 20 >= 20 and stops, while total_count
        // 25 continues from position 21.
        int currentTotalCount = (currentCount - 1) + 10;
        if (currentTotalCount >= totalCount) {
            return true;
        } else {
            logger.info("*****存在下一页******");
            return false;
        }
    }
}
