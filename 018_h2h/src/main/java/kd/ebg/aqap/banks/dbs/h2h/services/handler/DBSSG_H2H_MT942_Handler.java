/*
 * Parses SWIFT MT942 interim report files into transaction details for the current day only.
 * processFile reads each text block through the base class and passes it to parseCurrDetails,
 * which takes the account from tag 25 and the currency from tag 34F. parse61To86Tags then builds
 * one detail per tag 61 whose day matches today, and deal86Tag fills it from the following tag 86.
 * No balance records or running balances are produced; details are appended only to the caller's
 * detail list.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.handler;

import com.google.common.collect.Lists;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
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
import kd.ebg.egf.common.utils.string.StringUtils;

public class DBSSG_H2H_MT942_Handler extends AbstractMT942Handler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DBSSG_H2H_MT942_Handler.class);

    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
                               List<OverseaBalance> balanceInfoList) {

        String fileName = file.getName();

        // Only names containing "MT942" (case-sensitive) are parsed.
        if (!isNeedToProcessFile(fileName)) {
            return;
        }

        // One try covers every block, so an exception logs the file name and skips the rest of
        // that file, while details already added stay in the list.
        try {
            List<SwiftTextBlock> swiftBlock = super.readFileContentAsString(file);
            for (SwiftTextBlock swiftTextBlock : swiftBlock) {
                logger.info(swiftTextBlock.getUnParserText());
                parseCurrDetails(swiftTextBlock, fileName, detailInfoList, payInfoList, balanceInfoList);
            }
        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString("处理当日交易明细报告[%1$s]出错:%2$s。",
                    "DBSSG_H2H_MT942_Handler_1", "ebg-aqap-banks-dbs-h2h", new Object[0]), fileName, e.getMessage()), e);
        }
    }

    private void parseCurrDetails(SwiftTextBlock swiftTextBlock, String fileName, List<OverseaDetail> detailInfoList,
                                  List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {

        // Account and currency are read once per block, so every detail in the block shares them.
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
        // A block without tag 61 adds nothing.
        if (0 == tag61Index.length) {
            return;
        }

        for (int tag61index : tag61Index) {
            Field61 field61 = new Field61(((Tag) tags.get(tag61index)).getTagValue());
            // The detail number is Field61's text with ", " removed and its first and last
            // characters dropped.
            String onlyId = field61.toString().replaceAll(", ", "");
            onlyId = onlyId.substring(1, onlyId.length() - 1);

            OverseaDetail detail = new OverseaDetail();

            detail.setDetail_no(onlyId);
            detail.setCustomId(EBContext.getContext().getCustomID());

            // The current year is put in front of component 2, so the result equals today's
            // yyyyMMdd only when component 2 is exactly today's four-character month and day;
            // entries for any other day are logged and skipped.
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String time = today.substring(0, 4) + field61.getComponent2();
            if (!today.equals(time)) {
                logger.info(ResManager.loadKDString("该笔明细交易日期不是今天，不进行解析。",
                        "DBSSG_H2H_MT942_Handler_2", "ebg-aqap-banks-dbs-h2h", new Object[0]));
                continue;
            } else {
                // Parsing cannot fail here, because the string has just matched today's formatted
                // date.
                detail.setTxDate(LocalDate.parse(time, DateTimeFormatter.ofPattern("yyyyMMdd")));
            }
            detail.setNumber(acntNumber);
            detail.setPayBankName("DBS");
            detail.setPayBankVersion("DBS_H2H");
            detail.setDetailFileName(fileName);
            detail.setCreatetime(LocalDateTime.now());
            detail.setCurrency(currency);
            // 交易类型
            detail.setTransType(field61.getComponent6());
            BigDecimal amount = field61.getComponent5AsBigDecimal();
            String creditOrDebit = field61.getComponent3();//借贷标识 C/D
            // A reversal of a debit (RD) is a credit and a reversal of a credit (RC) a debit.
            if ("C".equalsIgnoreCase(creditOrDebit) || "RD".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount);
            } else if ("D".equalsIgnoreCase(creditOrDebit) || "RC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount);
            } else {
                logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向。",
                        "DBSSG_H2H_MT942_Handler_3", "ebg-aqap-banks-dbs-h2h", new Object[0]), creditOrDebit));
            }

            // 关键字段, 有些情况下是空
            String custRef = field61.getComponent7() == null ? "" : field61.getComponent7().trim();
            // A null customer reference is stored as "" and any other value is trimmed.
            detail.setExtField1(custRef);

            logger.info("Field61:" + field61.toString());

            // position+1, 因为tag 86只能挨着tag61，不会再有别的tag隔开
            Tag tag86 = SwiftTagsUtils.getTagBetween(tags, "86", tag61index, tag61index + 1);

            // Without a tag 86 the beneficiary fields and the explanation are left unset.
            if (null != tag86) {
                deal86Tag(tag86, detail);
            }
            // No running balance is set on MT942 details.
            detailList.add(detail);
        }
    }


    /**
     * Joins non-empty 86 components, skipping the literal "null", splits them on '?' and reads
     * each value from the token after the first occurrence of its key. A key that is the last
     * token makes get(i+1) throw, which ends the file in processFile.
     */
    private void deal86Tag(Tag tag86, OverseaDetail detail) {
        Field86 field86 = new Field86(tag86.getTagValue());
        logger.info("Field86:" + field86.toString());
        StringBuilder str = new StringBuilder();
        List<String> fields = field86.getComponents();
        for (String fie : fields) {
            if (!StringUtils.isEmpty(fie) && !"null".equals(fie)) {
                str.append(fie);
            }
        }

        String explanation = "";//摘要

        String[] split = str.toString().split("\\?");
        List<String> field86Lists = Lists.newArrayList(split);

        String benefitAccName = "";
        String benefitAccNo = "";
        String benefitBankName = "";
        //收款人
        int benm = field86Lists.indexOf("BENM");
        if (benm != -1) {
            benefitAccName = field86Lists.get(benm + 1);
        }
        int ba = field86Lists.indexOf("BA");
        if (ba != -1) {
            benefitAccNo = field86Lists.get(ba + 1);
        }
        int bb = field86Lists.indexOf("BB");
        if (bb != -1) {
            benefitBankName = field86Lists.get(bb + 1);
        }
        // A non-empty ORDP name replaces BENM, and is cut to 35 characters when longer.
        int ordp = field86Lists.indexOf("ORDP");
        if (ordp != -1) {
            String s = field86Lists.get(ordp + 1);
            if (StringUtils.isNotEmpty(s) && s.length() > 35) {
                benefitAccName = s.substring(0, 35).trim();
            } else if (StringUtils.isNotEmpty(s)) {
                benefitAccName = s;
            }
        }

        // OA and OB are checked after BA and BB, so ordering-party values replace beneficiary
        // values when both are present.
        int oa = field86Lists.indexOf("OA");
        if (oa != -1) {
            benefitAccNo = field86Lists.get(oa + 1);
        }
        int ob = field86Lists.indexOf("OB");
        if (ob != -1) {
            benefitBankName = field86Lists.get(ob + 1);
        }

        // The explanation is taken from TXCD, then from TD, and otherwise from the whole joined
        // text.
        int txcd = field86Lists.indexOf("TXCD");
        if (txcd != -1) {
            explanation = field86Lists.get(txcd + 1);
        }

        if (StringUtils.isEmpty(explanation)) {
            int td = field86Lists.indexOf("TD");
            if (td != -1) {
                explanation = field86Lists.get(td + 1);
            }
        }

        if (StringUtils.isEmpty(explanation)) {
            explanation = str.toString();
        }

        detail.setBenefitAccName(benefitAccName);
        detail.setBenefitAccNo(benefitAccNo);
        detail.setBenefitBankName(benefitBankName);
        detail.setExplanation(explanation);


        //对BENEFITACCOUNTNAME处理，如果值是NONREF，则设为空
        if ("NONREF".equalsIgnoreCase(detail.getBenefitAccName())) {
            // This runs after the ORDP step, so it also clears an ORDP value of NONREF.
            detail.setBenefitAccName("");
        }
    }

    @Override
    public void initContext(EBContext ebContext) {
        // Stores the context in the inherited context field.
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // A plain case-sensitive substring check on the file name.
        return fileName.contains("MT942");
    }
}
