/*
 * Parses SWIFT MT940 statement files into transaction details and one balance record per
 * statement. processFile reads each text block through the base class and passes it to
 * parseHistoryDetails, which cuts the block into statements running from tag 20 to tag 64. For
 * each statement it reads the single-value tags, builds details with parse61To86Tags and
 * deal86Tag, signs the opening balance and runs calcBalance over that statement's details. Details
 * go into the caller's detailInfoList and balances into balanceInfoList, and the bank version is
 * read from the context that initContext stores.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.handler;

import com.google.common.collect.Lists;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT940Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.aqap.proxy.swift.model.Tag;
import kd.ebg.aqap.proxy.swift.model.field.Field20;
import kd.ebg.aqap.proxy.swift.model.field.Field25;
import kd.ebg.aqap.proxy.swift.model.field.Field28C;
import kd.ebg.aqap.proxy.swift.model.field.Field60F;
import kd.ebg.aqap.proxy.swift.model.field.Field60M;
import kd.ebg.aqap.proxy.swift.model.field.Field61;
import kd.ebg.aqap.proxy.swift.model.field.Field62F;
import kd.ebg.aqap.proxy.swift.model.field.Field64;
import kd.ebg.aqap.proxy.swift.model.field.Field86;
import kd.ebg.aqap.proxy.swift.utils.SwiftTagsUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DBSSG_H2H_MT940_Handler extends AbstractMT940Handler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DBSSG_H2H_MT940_Handler.class);

    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
                               List<OverseaBalance> balanceInfoList) {

        String fileName = file.getName();

        // Only names containing "MT940" (case-sensitive) are parsed; any other file returns
        // without touching the lists.
        if (!isNeedToProcessFile(fileName)) {
            return;
        }

        // One try covers every block, so an exception in any block logs the file name and skips
        // that file's remaining blocks, while entries already appended stay in the lists.
        try {
            List<SwiftTextBlock> swiftBlock = super.readFileContentAsString(file);
            for (SwiftTextBlock swiftTextBlock : swiftBlock) {
                logger.info(swiftTextBlock.getUnParserText());
                parseHistoryDetails(swiftTextBlock, fileName, detailInfoList, payInfoList, balanceInfoList);
            }
        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString("处理前日交易明细报告[%1$s]出错:%2$s。",
                    "DBSSG_H2H_MT940_Handler_1", "ebg-aqap-banks-dbs-h2h", new Object[0]),
                    fileName, e.getMessage()), e);
        }
    }

    private void parseHistoryDetails(SwiftTextBlock swiftTextBlock, String fileName,
                                     List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
                                     List<OverseaBalance> balanceInfoList) {

        // Each tag-20 position starts a statement and is used as its key, and the statement's tags
        // run from there up to tag 64; the HashMap does not keep index order, so statements and
        // their balance records may come out in any order.
        int[] sequenceIndexArray = SwiftTagsUtils.getTagsIndex(swiftTextBlock.getTags(), "20");
        HashMap<Integer, List<Tag>> group = new HashMap<>();
        for (int i : sequenceIndexArray) {
            List tagsBetween = SwiftTagsUtils.getTagsBetween(swiftTextBlock.getTags(), i, "20", "64");
            group.put(i, tagsBetween);
        }


        for (Map.Entry<Integer, List<Tag>> map : group.entrySet()) {

            //map用来存储单个20-64的tag
            HashMap<String, String> tagMap = new HashMap<>();
            List<Tag> tagLists = map.getValue();
            for (Tag tag : tagLists) {
                String tagName = tag.getTagName();
                // Tags 61 and 86 repeat once per transaction, so they stay out of this
                // single-value map and are read by position in parse61To86Tags; any other repeated
                // tag keeps only its last value.
                if (tagName.equalsIgnoreCase("61") || tagName.equalsIgnoreCase("86")) {
                    continue;
                }
                tagMap.put(tag.getTagName(), tag.getTagValue());
            }

            Field20 field20 = new Field20(tagMap.get("20"));
            Field25 field25 = new Field25(tagMap.get("25"));
            Field28C field28C = new Field28C(tagMap.get("28C"));
            Field60F field60F = new Field60F(tagMap.get("60F"));
            Field60M field60M = new Field60M(tagMap.get("60M"));
            logger.info("Field20:" + field20.toString());
            logger.info("Field25:" + field25.toString());
            logger.info("Field28C:" + field28C.toString());
            logger.info("Field60F:" + field60F.toString());
            logger.info("Field60M:" + field60M.toString());


            // The closing balance comes from 62F or, when that tag is absent, from 62M, and both
            // are parsed with Field62F.
            Field62F field62F = new Field62F(tagMap.containsKey("62F") ? tagMap.get("62F") : tagMap.get("62M"));
            logger.info("Field62F:" + field62F.toString());
            String acntNumber = field25.getComponent1();
            String currency = field60F.getComponent3(); //从60f取币种
            if (StringUtils.isEmpty(currency)) {
                currency = field60M.getComponent3();//60f没有有60M取
            }
            // 交易日期取62F标签的日期
            LocalDate transTime = field62F.getComponent2AsCalendar().getTime()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();

            // Every detail in the statement gets the 62F date, not a date of its own from tag 61.
            List<OverseaDetail> statementDetails = parse61To86Tags(tagLists, acntNumber, currency, fileName, detailInfoList, payInfoList, transTime);
            // Field64是期末可用余额
            Field64 field64 = new Field64(tagMap.get("64"));
            logger.info("Field64:" + field64.toString());
            // Field60 是期初余额, D 标记时为负数
            BigDecimal openingBalance;
            // The amount and its sign come from the same field: 60F first, then 60M when 60F has
            // no amount; for example 60F with D and 1500.00 gives -1500.00. Any failure is logged
            // and rethrown into processFile's catch, which ends the file.
            try {
                openingBalance = field60F.getComponent4AsBigDecimal();
                String balSign = field60F.getComponent1AsString();
                if (null == openingBalance) {
                    openingBalance = field60M.getComponent4AsBigDecimal();
                    balSign = field60M.getComponent1AsString();
                }
                if ("D".equalsIgnoreCase(balSign)) {
                    openingBalance = openingBalance.multiply(new BigDecimal("-1"));
                }
            } catch (Exception e) {
                logger.info(String.format(ResManager.loadKDString("获取历史明细Opening Balance 余额失败%1$s。",
                        "DBSSG_H2H_MT940_Handler_2", "ebg-aqap-banks-dbs-h2h", new Object[0]), e));
                throw e;
            }


            // Runs over this statement's details only, from this statement's opening balance.
            calcBalance(statementDetails, openingBalance, acntNumber);

            // The balance date is the 62F date converted in the system default zone.
            Calendar cal = field62F.getComponent2AsCalendar();
            LocalDateTime balanceDateTime = cal.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            BigDecimal currBalance = field62F.getComponent4AsBigDecimal();
            BigDecimal availableBalance = field64.getComponent4AsBigDecimal();
            // D on 62F or 64 negates that amount in the same way as the opening balance; a null
            // amount stays null.
            if (null != currBalance && "D".equalsIgnoreCase(field62F.getComponent1())) {
                currBalance = currBalance.negate();
            }
            if (null != availableBalance && "D".equalsIgnoreCase(field64.getComponent1())) {
                availableBalance = availableBalance.negate();
            }
            // One balance record per statement, carrying the account, the currency and the three
            // signed balances.
            OverseaBalance balO = new OverseaBalance();
            balO.setNumber(acntNumber);
            balO.setCurrency(currency);
            balO.setCurrentBalance(currBalance);
            balO.setAvailableBalance(availableBalance);
            // The last-day balance is the signed opening balance; current and available balances
            // are signed the same way.
            balO.setLastDayBalance(openingBalance);//=期初余额
            balO.setBalanceDate(balanceDateTime);
            balO.setUpdateSource(fileName);
            // context is the field that initContext assigns.
            balO.setBankVersion(context.getBankVersionID());
            balanceInfoList.add(balO);
        }

    }

    /**
     * Walks forward from the opening balance and stores the running total on each detail: CREDIT
     * adds and every other flag subtracts, so opening 1000.00, a credit of 250.00 and then a debit
     * of 100.00 give balances 1250.00 and 1150.00. Details are grouped by transaction date, and
     * the set of dates has no fixed order. Details of other accounts neither change the total nor
     * receive a balance.
     */
    private void calcBalance(List<OverseaDetail> detailList, BigDecimal currentValue, String accNo) {
        //计算明细表的bal
        Set<LocalDate> date = new HashSet<LocalDate>(16);
        for (OverseaDetail info : detailList) {
            date.add(info.getTxDate());
        }
        for (LocalDate localDate : date) { //按天
            for (OverseaDetail info : detailList) {//遍历明细
                if (info.getTxDate().equals(localDate)) {
                    if (info.getNumber().equals(accNo)) {
                        BigDecimal txAmt = info.getTxAmt();
                        if ("CREDIT".equals(info.getCordFlag())) {
                            currentValue = currentValue.add(txAmt);
                        } else {
                            currentValue = currentValue.subtract(txAmt);
                        }
                        info.setBalance(currentValue);
                    }
                }
            }
        }

    }

    /**
     * Adds one detail per tag 61 to detailInfoList and returns the details of this group.
     */
    private List<OverseaDetail> parse61To86Tags(List tags, String acntNumber, String currency, String fileName,
                                                List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, LocalDate transTime) {
        // Without any tag 61 the statement yields an empty list and calcBalance does nothing.
        List<OverseaDetail> list = new ArrayList<>(16);
        int[] tag61Index = SwiftTagsUtils.getTagsIndex(tags, "61");
        if (0 == tag61Index.length) {
            return list;
        }

        for (int tag61index : tag61Index) {
            // The indexes point into this statement's own tag list, not into the whole block.
            Field61 field61 = new Field61(((Tag) tags.get(tag61index)).getTagValue());
            // The detail number is Field61's text with ", " removed and its first and last
            // characters dropped, so two identical 61 lines give the same number.
            String onlyId = field61.toString().replaceAll(", ", "");
            onlyId = onlyId.substring(1, onlyId.length() - 1);

            OverseaDetail detail = new OverseaDetail();

            detail.setDetail_no(onlyId);
            detail.setNumber(acntNumber);
            // Bank name and version are fixed for every detail this handler makes.
            detail.setPayBankName("DBS");
            detail.setPayBankVersion("DBS_H2H");
            detail.setDetailFileName(fileName);
            detail.setCreatetime(LocalDateTime.now());
            detail.setCustomId(EBContext.getContext().getCustomID());
            detail.setTxDate(transTime);
            detail.setCurrency(currency);
            BigDecimal amount = field61.getComponent5AsBigDecimal();
            String creditOrDebit = field61.getComponent3();
            // A reversal of a debit (RD) is a credit and a reversal of a credit (RC) a debit.
            if ("C".equalsIgnoreCase(creditOrDebit) || "RD".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount);
            } else if ("D".equalsIgnoreCase(creditOrDebit) || "RC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount);
            } else {
                logger.info("未能确定借贷标志[" + creditOrDebit + "]所属的类型,无法设置金额借贷方向.");
            }

            // A null customer reference is stored as "" and any other value is trimmed.
            String custRef = field61.getComponent7() == null ? "" : field61.getComponent7().trim();
            detail.setExtField1(custRef);

            logger.info("Field61:" + field61.toString());

            // 交易类型
            String transType = field61.getComponent6();
            detail.setTransType(transType);
            // position+1, 因为tag 86只能挨着tag61，不会再有别的tag隔开
            Tag tag86 = SwiftTagsUtils.getTagBetween(tags, "86", tag61index, tag61index + 1);
            // Without a tag 86 the beneficiary fields and the explanation are left unset.
            if (null != tag86) {
                deal86Tag(tag86, detail);
            }
            // The same object goes into both lists, so the balances calcBalance sets on this
            // statement's list also appear in detailInfoList.
            detailInfoList.add(detail);
            list.add(detail);
        }
        return list;
    }

    /**
     * Joins the 86 components without separators, skipping empty ones and the literal text "null",
     * then splits on '?' into tokens read as key followed by value. indexOf finds only the first
     * occurrence of a key, so tokens ["BENM","A","BA","1"] give name A and account 1. A key that
     * is the last token makes get(i+1) throw IndexOutOfBoundsException, which ends the file in
     * processFile.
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

        String explanation = "";

        // '?' must be escaped because split takes a regular expression.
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
        // A non-empty ORDP name replaces BENM, and is cut to its first 35 characters when longer.
        int ordp = field86Lists.indexOf("ORDP");
        if (ordp != -1) {
            String s = field86Lists.get(ordp + 1);
            if (StringUtils.isNotEmpty(s) && s.length() > 35) {
                benefitAccName = s.substring(0, 35).trim();
            } else if (StringUtils.isNotEmpty(s)) {
                benefitAccName = s;
            }
        }

        // OA and OB are checked after BA and BB, so when both kinds are present the ordering-party
        // values win.
        int oa = field86Lists.indexOf("OA");
        if (oa != -1) {
            benefitAccNo = field86Lists.get(oa + 1);
        }
        int ob = field86Lists.indexOf("OB");
        if (ob != -1) {
            benefitBankName = field86Lists.get(ob + 1);
        }


        // The explanation is taken from TXCD, then from TD if that is empty, and otherwise from
        // the whole joined text.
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
        detail.setExplanation(explanation); // 摘要, 用86标签的补充信息

        //对BENEFITACCOUNTNAME处理，如果值是NONREF，则设为空
        if ("NONREF".equalsIgnoreCase(detail.getBenefitAccName())) {
            detail.setBenefitAccName("");
        }
    }

    @Override
    public void initContext(EBContext ebContext) {
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // A plain case-sensitive substring check on the file name.
        return fileName.contains("MT940");
    }
}
