/*
 * Turns an intraday MT942 statement file into transaction detail records. processFile filters
 * files by name, readFileContentAsString wraps the whole file text in a block-4 envelope and
 * parses it into one SwiftTextBlock, and parseCurrDetails reads the account from tag 25 and the
 * currency from tag 34F before parse61To86Tags builds one OverseaDetail per tag 61 entry dated
 * today. Details are appended to the caller's detailInfoList. The shown methods add nothing to the
 * payment or balance lists.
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.utils.Helper;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT942Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.aqap.proxy.swift.model.Tag;
import kd.ebg.aqap.proxy.swift.model.field.Field25;
import kd.ebg.aqap.proxy.swift.model.field.Field34F;
import kd.ebg.aqap.proxy.swift.model.field.Field61;
import kd.ebg.aqap.proxy.swift.utils.SwiftTagsUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class UOBSG_DC_MT942_Handler extends AbstractMT942Handler {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(UOBSG_DC_MT942_Handler.class);

    @Override
    public void initContext(EBContext ebContext) {
        // parse61To86Tags reads the bank version from this context, so initContext must run before
        // processFile.
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // Selection rests only on "MT942" appearing anywhere in the file name.
        return (fileName.contains("MT942"));
    }


    @Override
    protected List<SwiftTextBlock> readFileContentAsString(File file) throws Exception {
        StringBuilder buffer = new StringBuilder();
        List<SwiftTextBlock> list = new ArrayList<>();
        String line;
        try {
            // The stream is closed by the try-with-resources around the BufferedReader that wraps
            // it.
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                while ((line = reader.readLine()) != null) {
                    // Lines are re-joined with "\n" whatever the original line endings were, so
                    // CRLF input reaches the parser as LF.
                    buffer.append(line).append("\n");
                }
            }
            // Trimming first keeps blank leading or trailing lines out of the envelope. The whole
            // file becomes a single block, so on success the list holds exactly one element.
            line = "{4:\n" + buffer.toString().trim() + "\n-}";
            SwiftTextBlock swiftTextBlock = new SwiftTextBlock();
            swiftTextBlock.setUnParserText(line);
            swiftTextBlock.parserText();
            list.add(swiftTextBlock);
        } catch (Exception e) {
            logger.error("读取文件" + file.getName() + "发生异常:" + e.getMessage(), e);
            // Rethrown after logging so that processFile's catch reports the failure for this
            // file.
            throw e;
        }
        return list;
    }

    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        String name = file.getName();
        // A file whose name lacks "MT942" is skipped without logging.
        if (!isNeedToProcessFile(name)) {
            return;
        }
        try {
            List<SwiftTextBlock> list = readFileContentAsString(file);
            for (SwiftTextBlock aList : list) {
                logger.info(aList.getUnParserText());
                parseCurrDetails(aList, name, detailInfoList, payInfoList, balanceInfoList);
            }
        } catch (Exception e) {
            // Any read or parse failure is logged and swallowed. Details added before the failure
            // stay in detailInfoList.
            logger.error(String.format(ResManager.loadKDString("处理当日交易明细报告[%1$s]出错:%2$s", "UOBSG_DC_MT942_Handler_1", "ebg-aqap-banks-uobsg-dc", new Object[0]), name, e.getMessage()), e);
        }
    }

    private void parseCurrDetails(SwiftTextBlock swiftTextBlock, String fileName,
                                  List<OverseaDetail> detailInfoList,
                                  List<PaymentInfo> payInfoList,
                                  List<OverseaBalance> balanceInfoList) throws Exception {
        //account number and currency
        Field25 field25 = new Field25(swiftTextBlock.getTagValue("25"));
        logger.info("Field25:" + field25.toString());
        // The currency comes from the first component of tag 34F, not from tag 25.
        Field34F field34F = new Field34F(swiftTextBlock.getTagValue("34F"));
        String acntNumber = field25.getComponent1();
        String currency = field34F.getComponent1();
        //get details
        parse61To86Tags(swiftTextBlock, acntNumber, currency, fileName, detailInfoList, payInfoList);
    }

    private void parse61To86Tags(SwiftTextBlock swiftTextBlock, String acntNumber,
                                 String currency, String fileName, List<OverseaDetail> detailList, List<PaymentInfo> payInfoList) {
        List<Tag> tags = swiftTextBlock.getTags();
        int[] tag61Index = SwiftTagsUtils.getTagsIndex(tags, "61");
        // A block without any tag 61 adds nothing.
        if (0 == tag61Index.length) {
            return;
        }
        for (int aTag61Index : tag61Index) {
            Field61 field61 = new Field61(tags.get(aTag61Index).getTagValue());
            OverseaDetail detail = new OverseaDetail();
            detail.setCustomId(EBContext.getContext().getCustomID());
            // Component 2 of field 61 is appended to the current year and compared with today's
            // yyyyMMdd string. Only entries whose component 2 equals today's month and day are
            // kept. Any other value, including one of a different length, fails the match and the
            // entry is skipped.
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String time = today.substring(0, 4) + field61.getComponent2();
            if (!today.equals(time)) {
                logger.info(ResManager.loadKDString("该笔明细交易日期不是今天，不进行解析", "UOBSG_DC_MT942_Handler_2", "ebg-aqap-banks-uobsg-dc", new Object[0]));
                continue;
            }
            // This parse cannot fail, because time has just been shown to equal today's formatted
            // date.
            detail.setTxDate(LocalDate.parse(time, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detail.setNumber(acntNumber);
            detail.setPayBankName("UOBSG");
            detail.setPayBankVersion(context.getBankVersionID());
            detail.setDetailFileName(fileName);
            detail.setCreatetime(LocalDateTime.now());
            detail.setCurrency(currency);
            detail.setTransType(field61.getComponent6());

            //金额和借贷

            BigDecimal amount = field61.getComponent5AsBigDecimal();
            String creditOrDebit = field61.getComponent3();
            // An indicator other than C, D, RC or RD leaves both the amount and the direction unset, and
            // the detail is still added to the list. A reversal of a debit (RD) is a credit, and a
            // reversal of a credit (RC) is a debit.
            if ("C".equalsIgnoreCase(creditOrDebit) || "RD".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount);
            }else if ("D".equalsIgnoreCase(creditOrDebit) || "RC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount);
            } else {
                logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向.", "UOBSG_DC_MT942_Handler_3", "ebg-aqap-banks-uobsg-dc", new Object[0]), creditOrDebit));
            }

            // The reference is trimmed and lowercased. The same value feeds both ExtField1 and the
            // explanation.
            String custRef = field61.getComponent7() == null ? "" : field61.getComponent7().trim().toLowerCase();
            //银行明细序号
            detail.setExtField1(custRef);

            logger.info("Field61:" + field61.toString());

            String beneficiary = field61.getComponent9();
            detail.setBenefitAccName(StringUtils.isEmpty(beneficiary) ? "" : beneficiary);

            // Parts are joined with single spaces, and a null component 8 becomes an empty part.
            // If custRef is empty, parts "A", "", "B" give "A  B", and the double space survives
            // the trim below.
            String explanation = String.join(" ", Lists.newArrayList(Helper.transType(field61.getComponent6()), custRef,
                    field61.getComponent8() == null ? "" : field61.getComponent8()));

            // Every "//" is removed, not only a leading one, and then outer spaces are trimmed.
            detail.setExplanation(explanation.replace("//", "").trim());

            detailList.add(detail);
        }
    }
}
