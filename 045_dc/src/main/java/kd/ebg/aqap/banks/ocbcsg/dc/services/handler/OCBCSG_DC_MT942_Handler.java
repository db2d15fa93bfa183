/*
 * Turns MT942 intraday SWIFT statement files into OverseaDetail records and marks matching
 * payments as successful. processFile filters by file name, reads the file into text blocks
 * through the base class, and passes each block to parseCurrDetails. That method takes the account
 * from tag 25 and the currency from tag 34F, and parse61To86Tags then builds one detail per 61 tag
 * dated today. Each detail gets its payee name and explanation from the following 86 tag. When a
 * PaymentInfo has a bank detail sequence ID equal to the 61 customer reference, it is set to
 * SUCCESS and added to payInfoList.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.handler;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.AbstractMT942Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.aqap.proxy.swift.model.Tag;
import kd.ebg.aqap.proxy.swift.model.field.Field25;
import kd.ebg.aqap.proxy.swift.model.field.Field34F;
import kd.ebg.aqap.proxy.swift.model.field.Field61;
import kd.ebg.aqap.proxy.swift.model.field.Field86;
import kd.ebg.aqap.proxy.swift.utils.SwiftTagsUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class OCBCSG_DC_MT942_Handler extends AbstractMT942Handler {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(OCBCSG_DC_MT942_Handler.class);

    /**
     * Only names containing "MT942" pass, and any name with a hyphen or with both parentheses is
     * rejected. For example "A_MT942.txt" passes, while "A_MT942(1).txt" and "A-MT942.txt" do not.
     */
    public boolean isNeedToProcessFile(String fileName) {
        if (fileName.contains("-")||(fileName.contains("(")&&fileName.contains(")"))) {
            return false;
        }
        return fileName.contains("MT942");
    }

    @Override
    public void initContext(EBContext ebContext) {
        // The context is only stored in the inherited field. parse61To86Tags reads the customer ID
        // from EBContext.getContext() instead.
        this.context = ebContext;
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        String name = file.getName();
        if (!isNeedToProcessFile(name)){
            return;
        }
        // A failure in any block is logged and ends this file only. Details and payments already
        // added to the lists by earlier blocks stay there.
        try {
            List<SwiftTextBlock> list = super.readFileContentAsString(file);
            for (SwiftTextBlock aList : list) {
                logger.info(aList.getUnParserText());
                parseCurrDetails(aList, name, detailInfoList, payInfoList, balanceInfoList);
            }
        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString("处理当日交易明细报告[%1$s]出错:%2$s。", "OCBCSG_DC_MT942_Handler_1", "ebg-aqap-banks-ocbcsg-dc"), name, e.getMessage()), e);
        }
    }

    private void parseCurrDetails(SwiftTextBlock swiftTextBlock, String fileName, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {
        // Component 1 of tag 25 and component 1 of tag 34F apply to every 61 entry in this block.
        Field25 field25 = new Field25(swiftTextBlock.getTagValue("25"));
        logger.info("Field25:" + field25.toString());
        Field34F field34F = new Field34F(swiftTextBlock.getTagValue("34F"));
        String acntNumber = field25.getComponent1();
        String currency = field34F.getComponent1();
        parse61To86Tags(swiftTextBlock, acntNumber, currency, fileName, detailInfoList, payInfoList);
    }

    private void parse61To86Tags(SwiftTextBlock swiftTextBlock, String acntNumber, String currency, String fileName, List<OverseaDetail> detailList, List<PaymentInfo> payInfoList) {
        List tags = swiftTextBlock.getTags();
        int[] tag61Index = SwiftTagsUtils.getTagsIndex(tags, "61");
        if (0 == tag61Index.length) {
            return;
        }

        for (int aTag61Index : tag61Index) {
            Field61 field61 = new Field61(((Tag) tags.get(aTag61Index)).getTagValue());
            // The detail number is the 61 field's string form with ", " removed and its first and
            // last characters dropped. For example, a form of "[a, b]" becomes "ab".
            String onlyId = field61.toString().replaceAll(", ", "");
            onlyId = onlyId.substring(1, onlyId.length() - 1);
            Date now = new Date();

            OverseaDetail detail = new OverseaDetail();
            detail.setDetail_no(onlyId);
            detail.setCustomId(EBContext.getContext().getCustomID());
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // Component 2 is read as MMdd and prefixed with the current year, so an entry is kept
            // only when its month and day equal today's. This also guarantees the parse below
            // succeeds.
            String time=today.substring(0,4) + field61.getComponent2();
            if (!today.equals(time)){
                logger.info(ResManager.loadKDString("该笔明细交易日期不是今天，不进行解析。", "OCBCSG_DC_MT942_Handler_2", "ebg-aqap-banks-ocbcsg-dc"));
                continue;
            }
            detail.setTxDate(LocalDate.parse(time, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detail.setNumber(acntNumber);
            detail.setPayBankName("OCBCSG");
            detail.setPayBankVersion("OCBCSG_DC");
            detail.setDetailFileName(fileName);
            detail.setCreatetime(LocalDateTime.now());

            detail.setCurrency(currency);
            detail.setTransType(field61.getComponent6());
            BigDecimal amount = field61.getComponent5AsBigDecimal();
            String creditOrDebit = field61.getComponent3();
            // C and EC become CREDIT and D and ED become DEBIT, keeping the amount as is. RC and
            // RD keep their direction but negate the amount, so RD 100.00 gives DEBIT -100.00. Any
            // other mark leaves both the flag and the amount unset, but the detail is still added.
            if ("C".equalsIgnoreCase(creditOrDebit) || "EC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount);
            } else if ("D".equalsIgnoreCase(creditOrDebit) || "ED".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount);
            } else if ("RC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount.multiply(new BigDecimal("-1")));
            } else if ("RD".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount.multiply(new BigDecimal("-1")));
            } else {
                logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向", "OCBCSG_DC_MT942_Handler_3", "ebg-aqap-banks-ocbcsg-dc"), creditOrDebit));
            }

            // A null component 7 becomes an empty string. The trimmed, upper-cased reference is
            // stored and is also the key for the payment lookup below.
            String custRef = field61.getComponent7() == null ? "" : field61.getComponent7().trim().toUpperCase();
            detail.setExtField1(custRef);
            logger.info("Field61:" + field61.toString());
            // The search is bounded by this 61's index and the next index.
            Tag tag86 = SwiftTagsUtils.getTagBetween(tags, "86", aTag61Index, aTag61Index + 1);
            if (null != tag86) {
                Field86 field86 = new Field86(tag86.getTagValue());
                logger.info("Field86:" + field86.toString());
                StringBuilder str = new StringBuilder();
                List<String> field86List = field86.getComponents();
                // Empty components and the literal text "null" are left out of the joined
                // explanation.
                for (String fie:field86List){
                    if(StringUtils.isEmpty(fie)||"null".equals(fie)){
                        continue;
                    }
                    str.append(fie);
                }
                detail.setExplanation(str.toString())  ;
                // Entries with no direction go to parseField86Collect, which returns at once
                // because their flag is not CREDIT.
                if ("DEBIT".equals(detail.getCordFlag())) {
                    this.parseField86Payment(field86List, detail);

                } else {
                    this.parseField86Collect(field86List, detail);
                }
                // A payee name of "NONREF" is cleared, which lets the payment record's income name
                // fill it below.
                if ("NONREF".equalsIgnoreCase(detail.getBenefitAccName())) {
                    detail.setBenefitAccName("");
                }
            }
            PaymentInfoRepository paymentInfoRepository = SpringContextUtil.getBean(PaymentInfoRepository.class);
            try {
                // The lookup runs even when the reference is empty. A failed query is only logged,
                // and the detail is still added.
                PaymentInfo paymentInfo = paymentInfoRepository.findByBankDetailSeqID(custRef);
                if (paymentInfo != null) {
                    EBGBusinessUtils.setPaymentState(
                            paymentInfo, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "OCBCSG_DC_MT942_Handler_0", "ebg-aqap-banks-ocbcsg-dc")
                            , "PAY_SUCCESS", ResManager.loadKDString("交易成功", "OCBCSG_DC_MT942_Handler_0", "ebg-aqap-banks-ocbcsg-dc"));
                    payInfoList.add(paymentInfo);
                    // Payee fields taken from tag 86 win; the payment record fills only the fields
                    // still empty.
                    if(StringUtils.isEmpty(detail.getBenefitAccNo())){
                        detail.setBenefitAccNo(paymentInfo.getIncomeAccNo());
                    }
                    if(StringUtils.isEmpty(detail.getBenefitAccName())){
                        detail.setBenefitAccName(paymentInfo.getIncomeAccName());
                    }
                    if(StringUtils.isEmpty(detail.getBenefitBankName())){
                        detail.setBenefitBankName(paymentInfo.getIncomeBankName());
                    }
                }
            } catch (Exception e) {
                logger.info(String.format(ResManager.loadKDString("查询数据库中的付款数据失败，无法更新付款状态%1$s。", "OCBCSG_DC_MT940_Handler_3", "ebg-aqap-banks-ocbcsg-dc"), e));
            }
            // The detail is added whether or not a tag 86 or a matching payment was found.
            detailList.add(detail);
        }
    }

    /**
     * 解析付款汇总信息中默认的86段
     *
     * @param field86List
     * @param detail
     */
    private void parseField86Payment(List<String> field86List, OverseaDetail detail) {

        if (CollectionUtil.isEmpty(field86List)) {
            return;
        }
        if (!"DEBIT".equals(detail.getCordFlag())) {
            return;
        }
    }

    /**
     * 解析收款汇总信息中默认的86段
     *
     * @param field86List
     * @param detail
     */
    private void parseField86Collect(List<String> field86List, OverseaDetail detail) {
        if (CollectionUtil.isEmpty(field86List)) {
            return;
        }
        if (!"CREDIT".equals(detail.getCordFlag())) {
            return;
        }
        // When the first component contains "TT", the payee name is the second component;
        // otherwise it is the third. For example, ["TT X", "NAME"] sets NAME. A list too short for
        // its case leaves the name unchanged.
        String line1 = field86List.get(0);
        if (line1.contains("TT") && field86List.size() >= 2) {
            detail.setBenefitAccName(field86List.get(1));
        }
        if (!line1.contains("TT") && field86List.size() >= 3) {
            detail.setBenefitAccName(field86List.get(2));
        }
    }
}
