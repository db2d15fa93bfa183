/*
 * Turns bank statement files whose names contain "MT940" into account transaction details, daily
 * balance records and payment-status updates. processFile reads each SWIFT text block and hands it
 * to parseHistoryDetails. That method reads the header and balance tags, gets the block's details
 * from parse61To86Tags, runs calcBalance over them, then appends one balance record. The three
 * output lists belong to the caller and are appended to in place. Each detail whose customer
 * reference matches a stored payment also marks that payment successful.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.handler;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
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
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * OCBC MT940 报文解析
 */
public class OCBCSG_DC_MT940_Handler extends AbstractMT940Handler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(OCBCSG_DC_MT940_Handler.class);

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // The match is a case-sensitive substring test, so "daily_MT940.txt" is processed and
        // "daily_mt940.txt" is skipped.
        return fileName.contains("MT940");
    }

    @Override
    public void initContext(EBContext ebContext) {
        // The stored context supplies the bank version ID written on every balance record, so it
        // must be set before processFile runs.
        super.context = ebContext;
    }

    @Override
    protected void processFile(File file, List<OverseaDetail> data, List<PaymentInfo> payInfoList,
                               List<OverseaBalance> balanceList) {
        String name = file.getName();
        if (!isNeedToProcessFile(name)) {
            return;
        }
        // One try covers every block in the file. An exception in a block is logged and not
        // rethrown, the file's later blocks are skipped, and entries already appended stay in the
        // lists.
        try {
            List<SwiftTextBlock> list = super.readFileContentAsString(file);
            for (SwiftTextBlock aList : list) {
                logger.info(aList.getUnParserText());
                this.parseHistoryDetails(aList, name, data, payInfoList,balanceList);
            }
        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString("处理前日交易明细报告[%1$s]出错:%2$s。",
                    "OCBCSG_DC_MT940_Handler_1", "ebg-aqap-banks-ocbcsg-dc", new Object[]{}),
                    name, e.getMessage()), e);
        }
    }

    /*
     * 解析一个 MT940 报文块：
     * :20:、:25:、:28C:、:60F:/:60M:（期初余额）、:61:/:86:（明细）、:62F:（期末余额）、:64:（可用余额）
     */
    private void parseHistoryDetails(SwiftTextBlock swiftTextBlock, String fileName, List<OverseaDetail> data, List<PaymentInfo> payInfoList,  List<OverseaBalance> balanceList) {
        Field20 field20 = new Field20(swiftTextBlock.getTagValue("20"));
        Field25 field25 = new Field25(swiftTextBlock.getTagValue("25"));
        Field28C field28C = new Field28C(swiftTextBlock.getTagValue("28C"));
        Field60F field60F = new Field60F(swiftTextBlock.getTagValue("60F"));
        Field60M field60M = new Field60M(swiftTextBlock.getTagValue("60M"));
        Field62F field62F = new Field62F(swiftTextBlock.getTagValue("62F"));
        logger.info("Field62F:" + field62F.toString());
        logger.info("Field20:" + field20.toString());
        logger.info("Field25:" + field25.toString());
        logger.info("Field28C:" + field28C.toString());
        logger.info("Field60F:" + field60F.toString());
        logger.info("Field60M:" + field60M.toString());
        String acntNumber = field25.getComponent1();
        // The currency comes from the :60F: opening balance and falls back to the :60M:
        // intermediate opening balance when that is empty.
        String currency = field60F.getComponent3();
        if (StringUtils.isEmpty(currency)) {
            currency = field60M.getComponent3();
        }
        /*
         * 交易日期
         */
        Date txDate = field62F.getComponent2AsCalendar().getTime();
        LocalDate transTime = txDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Details must be added before calcBalance runs, because the running balance is computed
        // over this block's details.
        List<OverseaDetail> blockDetails = parse61To86Tags(swiftTextBlock, acntNumber, currency, fileName, data, payInfoList, transTime);//61 与86
        // 64的tag值
        Field64 field64 = new Field64(swiftTextBlock.getTagValue("64"));
        logger.info("Field64:" + field64.toString());
        //计算余额
        BigDecimal openingBalance;
        try {
            // The :60M: amount and sign are used only when :60F: yields no amount. A "D" sign
            // makes the balance negative, so D 1000.00 becomes -1000.00. Any failure is logged and
            // rethrown, which ends processing of the whole file.
            openingBalance = field60F.getComponent4AsBigDecimal();
            String balSign = field60F.getComponent1AsString();
            if(null == openingBalance){
                openingBalance = field60M.getComponent4AsBigDecimal();
                balSign = field60M.getComponent1AsString();
            }
            if ("D".equalsIgnoreCase(balSign)) {
                openingBalance = openingBalance.multiply(new BigDecimal("-1"));
            }
        } catch (Exception e) {
            logger.info(String.format(ResManager.loadKDString("获取历史明细Opening Balance 余额失败%1$s。",
                    "OCBCSG_DC_MT940_Handler_2", "ebg-aqap-banks-ocbcsg-dc", new Object[]{}),
                    e));
            throw e;
        }

        // This walks only the details of this block; only those matching this account number are
        // updated.
        calcBalance(blockDetails, openingBalance, acntNumber);
        /*
         * 保存当前余额
         */
        Calendar balanceDate = field62F.getComponent2AsCalendar();
        LocalDateTime localDateTime = balanceDate.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // 余额
        BigDecimal closingBalance = field62F.getComponent4AsBigDecimal();
        BigDecimal closingAvailableBalance = field64.getComponent4AsBigDecimal();
        OverseaBalance balanceInfo = new OverseaBalance();
        balanceInfo.setNumber(acntNumber);
        balanceInfo.setCurrency(currency);
        balanceInfo.setCurrentBalance(closingBalance);
        balanceInfo.setAvailableBalance(closingAvailableBalance);
        balanceInfo.setLastDayBalance(openingBalance);
        balanceInfo.setBalanceDate(localDateTime);
        balanceInfo.setUpdateSource(fileName);
        balanceInfo.setBankVersion(context.getBankVersionID());
        balanceList.add(balanceInfo);
    }

    /**
     * 解析61与86的标签
     */
    private List<OverseaDetail> parse61To86Tags(SwiftTextBlock swiftTextBlock, String acntNumber, String currency, String fileName, List<OverseaDetail> detailList, List<PaymentInfo> payInfoList, LocalDate transTime) {
        List tags = swiftTextBlock.getTags();
        List<OverseaDetail> dataList = new ArrayList<>(16);
        // When a block has no :61: tags, an empty list comes back and nothing is added to the
        // caller's detail list.
        int[] tag61Index = SwiftTagsUtils.getTagsIndex(tags, "61");
        if (0 == tag61Index.length) {
            return dataList;
        }
        for (int aTag61Index : tag61Index) {
            Field61 field61 = new Field61(((Tag) tags.get(aTag61Index)).getTagValue());
            // The detail number is Field61's string form with ", " removed and the first and last
            // characters cut off. For example "[A, B, C]" becomes "[ABC]" and then "ABC".
            String onlyId = field61.toString().replaceAll(", ", "");
            onlyId = onlyId.substring(1, onlyId.length() - 1);
            OverseaDetail detail = new OverseaDetail();
            detail.setDetail_no(onlyId);
            detail.setNumber(acntNumber);
            detail.setPayBankName("OCBCSG");
            detail.setPayBankVersion("OCBCSG_DC");
            detail.setDetailFileName(fileName);
            detail.setCreatetime(LocalDateTime.now());
            detail.setCustomId(EBContext.getContext().getCustomID());
            detail.setTxDate(transTime);
            detail.setCurrency(currency);
            BigDecimal amount = field61.getComponent5AsBigDecimal();
            String creditOrDebit = field61.getComponent3();//取C或者D
            // For reversals (RC/RD), the direction is kept and the amount is negated. RD 50 is
            // stored as DEBIT -50, so calcBalance subtracting it adds 50 back. An unrecognised
            // mark is only logged, and that detail gets no direction or amount.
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
                logger.info("未能确定借贷标志["+creditOrDebit+"]所属的类型,无法设置金额借贷方向.");
            }
            // The customer reference is trimmed and upper-cased, or empty when absent. It is
            // stored in extField1 and later used as the payment lookup key.
            String custRef = field61.getComponent7() == null ? "" : field61.getComponent7().trim().toUpperCase();
            detail.setExtField1(custRef);
            logger.info("Field61:" + field61.toString());
            String transType = field61.getComponent6();
            detail.setTransType(transType);
            // The payment ID is set only for cheque (NCHK) and transfer (NTRF) transaction types.
            // Other types leave it unset.
            if ("NCHK".equals(transType)) {
                detail.setPayid(field61.getComponent9());
            } else if ("NTRF".equals(transType)) {
                detail.setPayid(custRef);
            }

            // The narrative lookup is bounded by this :61: position and the one after it, so each
            // detail takes the :86: tag that follows its own :61:.
            Tag tag86 = SwiftTagsUtils.getTagBetween(tags, "86", aTag61Index, aTag61Index + 1);
            if (null != tag86) {
                Field86 field86 = new Field86(tag86.getTagValue());
                logger.info("Field86:" + field86.toString());
                StringBuilder str = new StringBuilder();
                List<String> field86List = field86.getComponents();
                for (String fie : field86List) {
                    // Empty and literal "null" components are dropped and the rest are joined with
                    // no separator. For example "TT", "ACME" becomes "TTACME".
                    if (!StringUtils.isEmpty(fie) && !"null".equals(fie)) {
                        str.append(fie);
                    }
                }
                detail.setExplanation(str.toString());
                // A detail without a direction goes to the collect branch, which returns without
                // change because its flag is not CREDIT.
                if ("DEBIT".equals(detail.getCordFlag())) {
                    //借方 付方
                    parseField86Payment(field86List, detail);
                } else {
                    //贷方 收方
                    parseField86Collect(field86List, detail);
                }
                // A counterparty name of "NONREF" (any case) is cleared to an empty string.
                if ("NONREF".equalsIgnoreCase(detail.getBenefitAccName())) {
                    detail.setBenefitAccName("");
                }

            }

            /**
             * 更新支付状态，交易成功
             */
            PaymentInfoRepository paymentInfoRepository = SpringContextUtil.getBean(PaymentInfoRepository.class);
            try {
                // A stored payment whose bank detail sequence ID equals the reference is set to
                // SUCCESS and added to payInfoList. Beneficiary fields still empty are filled from
                // that payment. A lookup failure is logged, and the detail is still kept.
                PaymentInfo paymentInfo = paymentInfoRepository.findByBankDetailSeqID(custRef);
                if (paymentInfo != null) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "OCBCSG_DC_MT940_Handler_0", "ebg-aqap-banks-ocbcsg-dc", new Object[]{}),
                            "PAY_SUCCESS", ResManager.loadKDString("交易成功", "OCBCSG_DC_MT940_Handler_0", "ebg-aqap-banks-ocbcsg-dc", new Object[]{}));
                    payInfoList.add(paymentInfo);

                    // 没有值 取付款信息中的值填充
                    if (StringUtils.isEmpty(detail.getBenefitAccNo())) {
                        detail.setBenefitAccNo(paymentInfo.getIncomeAccNo());
                    }
                    if (StringUtils.isEmpty(detail.getBenefitAccName())) {
                        detail.setBenefitAccName(paymentInfo.getIncomeAccName());
                    }
                    if (StringUtils.isEmpty(detail.getBenefitBankName())) {
                        detail.setBenefitBankName(paymentInfo.getIncomeBankName());
                    }
                }
            } catch (Exception e) {
                logger.info(String.format(ResManager.loadKDString("查询数据库中的付款数据失败，无法更新付款状态%1$s。",
                        "OCBCSG_DC_MT940_Handler_3", "ebg-aqap-banks-ocbcsg-dc", new Object[]{}), e));

            }
            // Each detail goes both to the caller's cumulative list and to this block's list.
            // calcBalance sees only the block's list.
            detailList.add(detail);
            dataList.add(detail);

        }
        // This returns this block's details; they are also added to detailList.
        return dataList;


    }

    private void parseField86Payment(List<String> field86List, OverseaDetail detail) {
        if (CollectionUtil.isEmpty(field86List)) {
            return;
        }
        if (!"DEBIT".equals(detail.getCordFlag())) {
            return;
        }
    }

    private void parseField86Collect(List<String> field86List, OverseaDetail detail) {
        if (CollectionUtil.isEmpty(field86List)) {
            return;
        }

        if (!"CREDIT".equals(detail.getCordFlag())) {
            return;
        }
        String line1 = field86List.get(0);
        // A first line containing "TT" puts the payer name on line two, otherwise on line three.
        // ["TT REF", "ACME"] and ["X", "Y", "ACME"] both give ACME. Shorter lists leave the name
        // unchanged.
        if (line1.contains("TT") && field86List.size() >= 2) {
            detail.setBenefitAccName(field86List.get(1));
        }
        if (!line1.contains("TT") && field86List.size() >= 3) {
            detail.setBenefitAccName(field86List.get(2));
        }
    }


    /**
     * Starting from the opening balance, each matching credit is added and every other detail is
     * subtracted, and each detail stores the running result. For example 1000 plus a credit of 200
     * gives 1200, then a debit of 50 gives 1150.
     */
    private void calcBalance(List<OverseaDetail> detailList, BigDecimal currentValue, String accNo) {
        Set<LocalDate> set = new HashSet<>(16);
        for (OverseaDetail info : detailList) {
            set.add(info.getTxDate());
        }
        BigDecimal balance;
        // The dates come from a HashSet, so they are not visited in date order. That does not
        // matter here because every detail in a block shares the block's :62F: date, so there is a
        // single pass.
        for (LocalDate date : set) {
            for (OverseaDetail info : detailList) {
                if (info.getTxDate().equals(date) && info.getNumber().equals(accNo)) {
                    BigDecimal txAmt = info.getTxAmt();
                    balance = currentValue;
                    if ("CREDIT".equals(info.getCordFlag())) {
                        currentValue = balance.add(txAmt);
                    } else {
                        currentValue = balance.subtract(txAmt);
                    }
                    info.setBalance(currentValue);
                }
            }
        }
    }


}
