/*
 * Reads SWIFT MT940 statement files and turns each one into transaction rows and one balance
 * record for storage. processFile filters by file name, reads the whole file as a single block-4
 * text block, and then parseHistoryDetails extracts the account, currency and statement date. It
 * builds detail rows from the :61: tags, gives them running balances starting from the signed
 * opening balance, and records the closing (62F) and available (64) balances. Results go into
 * lists supplied by the caller. The bank version comes from the context stored by initContext, so
 * initContext must run before processFile.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.handler;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.utils.Helper;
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
import kd.ebg.aqap.proxy.swift.utils.SwiftTagsUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class UOBSG_DC_MT940_Handler extends AbstractMT940Handler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(UOBSG_DC_MT940_Handler.class);


    /**
     * Stores the context whose bank version ID is stamped on every detail and balance this handler
     * creates.
     */
    @Override
    public void initContext(EBContext ebContext) {
        this.context = ebContext;
    }

    /**
     * Matching is by substring on the name, so "ACC_MT940.txt" is processed while "ACC_MT942.txt"
     * is skipped, and so is any name without "MT9".
     */
    @Override
    public boolean isNeedToProcessFile(String fileName) {
        return fileName.contains("MT9") && !fileName.contains("MT942");

    }

    @Override
    protected List<SwiftTextBlock> readFileContentAsString(File file) throws Exception {
        StringBuilder buffer = new StringBuilder();
        List<SwiftTextBlock> list = new ArrayList<>();
        try (
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader)) {
            // 行读取字符串
            for(String line; (line = reader.readLine()) != null; ) {
                buffer.append(line).append("\n");
            }
            // The file holds only the statement tags, so it is wrapped as "{4:\n" + content +
            // "\n-}", giving the block-4 text that SwiftTextBlock.parserText parses. The whole
            // file becomes one block, so the returned list never holds more than one element.
            String content = "{4:\n" + buffer.toString().trim() + "\n-}";
            SwiftTextBlock swiftTextBlock = new SwiftTextBlock();
            swiftTextBlock.setUnParserText(content);
            swiftTextBlock.parserText();
            list.add(swiftTextBlock);
        } catch (Exception e) {
            logger.error("读取文件" + file.getName() + "发生异常:" + e.getMessage(), e);
            throw e;
        }
        return list;
    }

	/**
	 * Exceptions from reading or parsing are logged here and not rethrown, so a bad file adds
	 * nothing further but does not stop the caller. Rows already appended before the failure stay
	 * in the caller's lists.
	 */
	protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
			List<OverseaBalance> balanceInfoList) {
		String name = file.getName();
		if(!isNeedToProcessFile(name)) {
			return;
		}
		try {
			List<SwiftTextBlock> list = readFileContentAsString(file);
			for(SwiftTextBlock swiftTextBlock : list) {
				logger.info(swiftTextBlock.getUnParserText());
				parseHistoryDetails(swiftTextBlock, name, detailInfoList, payInfoList, balanceInfoList);
			}
		} catch(Exception e) {
			logger.error(String.format(ResManager.loadKDString("处理前日交易明细报告[%1$s]出错:%2$s", "UOBSG_DC_MT940_Handler_2", "ebg-aqap-banks-uobsg-dc", new Object[0]), name, e.getMessage()), e);
		}
	}

    /**
     * Parse history (Day T-1) details from swift file
     */
    private void parseHistoryDetails(SwiftTextBlock swiftTextBlock, String fileName, List<OverseaDetail> detailInfoList,
                                     List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        // Fields 20, 25, 28C, 60F, 60M and 62F are read from the same block. 62M and 65 are
        // ignored, so a statement continued across blocks contributes only what these tags hold.
        Field20 field20 = new Field20(swiftTextBlock.getTagValue("20"));

        Field25 field25 = new Field25(swiftTextBlock.getTagValue("25"));//  Oversea Bank Account Number
        Field28C field28C = new Field28C(swiftTextBlock.getTagValue("28C"));// Sequence reference
        Field60F field60F = new Field60F(swiftTextBlock.getTagValue("60F"));
        Field60M field60M = new Field60M(swiftTextBlock.getTagValue("60M"));
        Field62F field62F = new Field62F(swiftTextBlock.getTagValue("62F"));//    (BALANCE_DATE) balanceDate = field62.Date
        //Field62M, Field65 not handle
        logger.info("Field62F:" + field62F.toString());
        logger.info("Field20:" + field20.toString());

        logger.info("Field25:" + field25.toString());
        logger.info("Field28C:" + field28C.toString());
        logger.info("Field60F:" + field60F.toString());
        logger.info("Field60M:" + field60M.toString());

        String acntNumber = field25.getComponent1();
        // The currency is taken from the final opening balance (60F), or from the intermediate one
        // (60M) when 60F gives none.
        String currency = field60F.getComponent3();
        if(StringUtils.isEmpty(currency)) {
            currency = field60M.getComponent3();
        }
        // Every row of the file gets the 62F closing-balance date, converted in the system default
        // zone, as its transaction date. The value date inside each :61: tag is not used.
        LocalDate transTime = field62F.getComponent2AsCalendar().getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();


        List<OverseaDetail> detailList = parse61To86Tags(swiftTextBlock, acntNumber, currency, fileName, detailInfoList,
                payInfoList, transTime);
        // parse61To86Tags returns this file's rows, which are added to detailInfoList here.
        if(detailList.size() > 0) {
          for (OverseaDetail info : detailList) {
        	  info.setCreatetime(LocalDateTime.now());
          }
            // Rows are added by reference, so the running balances that calcBalance sets later
            // also appear in detailInfoList. Because rows are appended before the opening balance
            // is read, a failure in that step leaves them added with no balance record.
            detailInfoList.addAll(detailList);
        }

        Field64 field64 = new Field64(swiftTextBlock.getTagValue("64"));// Closing Available Balance
        logger.info("Field64:" + field64.toString());
        BigDecimal openingBalance = null;
        // 60F supplies the amount and the D/C mark, and 60M is used only when 60F's amount is
        // null. For example, mark "D" with amount 100.00 gives -100.00, while mark "C" keeps
        // 100.00.
        try {
            openingBalance = field60F.getComponent4AsBigDecimal();
        	String balSign = field60F.getComponent1AsString();
        	if(null == openingBalance) {
        		openingBalance = field60M.getComponent4AsBigDecimal();
        		balSign = field60M.getComponent1AsString();
        	}
        	//If it was  a debit balance, add a negative sign (-) to the opening balance amount.
        	if("D".equalsIgnoreCase(balSign)) {
        		openingBalance = openingBalance.multiply(new BigDecimal("-1"));
        	}
        } catch (Exception e) {
            logger.info(ResManager.loadKDString("获取历史明细Opening Balance 余额失败", "UOBSG_DC_MT940_Handler_1", "ebg-aqap-banks-uobsg-dc", new Object[0]), e);
            throw e;
        }
        // Running balances are computed over this file's rows only, starting from its opening
        // balance.
        calcBalance(detailList, openingBalance, acntNumber);

        Calendar component2AsCalendar = field62F.getComponent2AsCalendar();
        LocalDateTime balanceDate = component2AsCalendar.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Current balance is the 62F closing amount and available balance is the 64 amount. The
        // opening balance, already signed, is stored as the last-day balance that BalanceImpl
        // reports.
        BigDecimal currentBalance = field62F.getComponent4AsBigDecimal();
        BigDecimal availableBalance = field64.getComponent4AsBigDecimal();
        OverseaBalance balanceInfo = new OverseaBalance();
        balanceInfo.setNumber(acntNumber);
        balanceInfo.setCurrency(currency);
        balanceInfo.setCurrentBalance(currentBalance);
        balanceInfo.setAvailableBalance(availableBalance);
        balanceInfo.setLastDayBalance(openingBalance);
        balanceInfo.setBalanceDate(balanceDate);
        balanceInfo.setUpdateSource(fileName);
        balanceInfo.setBankVersion(this.context.getBankVersionID());
        balanceInfoList.add(balanceInfo);

    }


    /**
     * Builds one OverseaDetail per :61: tag in tag order, stamping each with the account,
     * currency, statement date, file name, bank version and the customer ID from the thread's
     * EBContext. It returns a new list and does not touch detailInfoList or payInfoList itself.
     */
    private List<OverseaDetail> parse61To86Tags(SwiftTextBlock swiftTextBlock, String acntNumber, String currency, String fileName,
                                                List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, LocalDate transTime) {

        List<Tag> tags = swiftTextBlock.getTags();
        List<OverseaDetail> detailList = new ArrayList<>();
        int[] tag61Index = SwiftTagsUtils.getTagsIndex(tags, "61");
        // A statement without :61: tags yields an empty list, and the caller then stores only the
        // balance record.
        if(0 == tag61Index.length) {
            return detailList;
        }
        for(int aTag61Index : tag61Index) {
            Tag tag = tags.get(aTag61Index);
            Field61 field61 = new Field61(tag.getTagValue());
            OverseaDetail detailInfo = new OverseaDetail();

            detailInfo.setNumber(acntNumber);
            detailInfo.setPayBankName("UOBSG");
            detailInfo.setPayBankVersion(this.context.getBankVersionID());
            detailInfo.setDetailFileName(fileName);
            detailInfo.setCreatetime(LocalDateTime.now());
            detailInfo.setCustomId(EBContext.getContext().getCustomID());
            detailInfo.setTxDate(transTime);
            detailInfo.setCurrency(currency);

            BigDecimal txAmt = field61.getComponent5AsBigDecimal();
            String CD = field61.getComponent3();
            // C and D are mapped to the words DetailImpl checks; a reversal of a debit (RD) is a
            // credit and a reversal of a credit (RC) is a debit. Any other mark leaves both the
            // flag and the amount unset.
            if("C".equalsIgnoreCase(CD) || "RD".equalsIgnoreCase(CD)) {
                detailInfo.setCordFlag("CREDIT");
                detailInfo.setTxAmt(txAmt);
            } else if("D".equalsIgnoreCase(CD) || "RC".equalsIgnoreCase(CD)) {
                detailInfo.setCordFlag("DEBIT");
                detailInfo.setTxAmt(txAmt);
            } else {
                logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向.",
                        "UOBSG_DC_MT940_Handler_3", "ebg-aqap-banks-uobsg-dc", new Object[0]), CD));
            }
         // The reference is trimmed and lower-cased, or becomes "" when absent. DetailImpl later
         // uses this exact value as the batch reference.
         String extField1 = field61.getComponent7() == null ? ""
						: field61.getComponent7().trim().toLowerCase();//Reference for Account Servicing Institution
            detailInfo.setExtField1(extField1);

            logger.info("Field61:"+field61.toString());

            //TRANSACTION_TYPE
            String transactionType = field61.getComponent6();
            detailInfo.setTransType(transactionType);
            //benefitAccName
            String component9 = field61.getComponent9(); //Account Owner
            detailInfo.setBenefitAccName(StringUtils.isEmpty(component9) ? "" : component9);
            //Optional sub-field 3x35
            String component8 = field61.getComponent8() == null ? "" : field61.getComponent8();//Information to Account Owner
            // The summary is Helper.transType of the transaction type, the reference and the owner
            // information, joined with single spaces. Every "//" is then removed and the ends are
            // trimmed, so empty trailing parts leave no trailing space.
            String join = String.join(" ", Lists.newArrayList(Helper.transType(transactionType), extField1, component8));
            detailInfo.setExplanation(join.replace("//", "").trim());//设置摘要
            // the caller adds the returned details to its list
            detailList.add(detailInfo);
        }

        return detailList;
    }


    /**
     * @param balance    opening balance
     */
    private void calcBalance(List<OverseaDetail> detailList, BigDecimal balance, String accNo) {
        // All rows of one file share the same transaction date, so the date set holds a single
        // entry and the walk runs once in list order. Starting from the opening balance, a CREDIT
        // adds its amount and anything else subtracts it, and each row keeps the running total.
        // For example, opening -100 followed by a credit of 50 and a debit of 20 gives balances
        // -50 and -70.
        Set<LocalDate> dateSet = new HashSet<>(16);
        for (OverseaDetail detail : detailList) {
            dateSet.add(detail.getTxDate());
        }
        for (LocalDate date : dateSet) {
            for (OverseaDetail detail : detailList) {
                // Only rows of the statement's own account are counted. Every row built from this
                // file carries that number.
                if (detail.getTxDate().equals(date) && detail.getNumber().equals(accNo)) {
                    BigDecimal txAmt = detail.getTxAmt();
                    if ("CREDIT".equals(detail.getCordFlag())) {
                        balance = balance.add(txAmt);
                    } else {
                        balance = balance.subtract(txAmt);
                    }
                    detail.setBalance(balance);
                }
            }
        }
    }


}
