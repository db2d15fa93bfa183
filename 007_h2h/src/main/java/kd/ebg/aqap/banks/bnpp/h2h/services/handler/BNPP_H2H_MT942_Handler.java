/*
 * Reads MT942 interim report files, splits them into SWIFT message bodies, and turns each :61:
 * statement line dated today into an OverseaDetail, taking counterparty and remittance text from
 * the :86: tag found after it. processFile is the entry point: it filters by file name, gets
 * parsed SwiftTextBlocks from readFileContentAsString, and passes each one to parseCurrDetails.
 * That method takes the account and currency from tags 25 and 34F and hands the block to
 * parse61To86Tags, which appends results to the caller's lists and marks matched payments as
 * succeeded. initContext must run before parsing, because parse61To86Tags reads the bank version
 * from the stored context.
 */
package kd.ebg.aqap.banks.bnpp.h2h.services.handler;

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
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT942Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.aqap.proxy.swift.model.Tag;
import kd.ebg.aqap.proxy.swift.model.field.Field13D;
import kd.ebg.aqap.proxy.swift.model.field.Field20;
import kd.ebg.aqap.proxy.swift.model.field.Field21;
import kd.ebg.aqap.proxy.swift.model.field.Field25;
import kd.ebg.aqap.proxy.swift.model.field.Field28C;
import kd.ebg.aqap.proxy.swift.model.field.Field34F;
import kd.ebg.aqap.proxy.swift.model.field.Field61;
import kd.ebg.aqap.proxy.swift.model.field.Field86;
import kd.ebg.aqap.proxy.swift.utils.SwiftTagsUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * BNPP host-to-host variant of the MT942 handler; the base class supplies the context field and
 * packToSwiftTextBlock.
 */
public class BNPP_H2H_MT942_Handler extends AbstractMT942Handler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(BNPP_H2H_MT942_Handler.class);

    @Override
    protected List<SwiftTextBlock> readFileContentAsString(File file) throws Exception {
        // Collects the body lines of the current message until a terminator line is read.
        StringBuilder buffer = new StringBuilder();
        List<SwiftTextBlock> list = new ArrayList<>();
        try {
            // Decodes the file as UTF-8; closing the BufferedReader through try-with-resources
            // also closes the underlying stream.
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Any line containing a block 1–4 opener is skipped whole, so only the lines
                    // after it reach the buffer.
                    if (line.contains("{1:") || line.contains("{2:") || line.contains("{3:") || line.contains("{4:")) {
                    } else {
                        // A terminator line ("-}", "-}{5:}" or one holding the \03 control
                        // character) closes the message: the trimmed buffer is wrapped, parsed,
                        // stored and then reset. Text after the last terminator never becomes a
                        // block.
                        if ("-}".equals(line) || "-}{5:}".equals(line) || line.contains("\03")) { //处理文件结束符
                            String content = packToSwiftTextBlock(buffer.toString().trim());
                            SwiftTextBlock swiftTextBlock = new SwiftTextBlock();
                            swiftTextBlock.setUnParserText(content);
                            swiftTextBlock.parserText();
                            list.add(swiftTextBlock);
                            buffer = new StringBuilder();
                            continue;
                        }
                        buffer.append(line).append("\n");
                    }
                }
            }
        }
        catch (Exception e) {
            // Logs the file name and rethrows, so the catch in processFile also sees the failure.
            logger.error("读取文件" + file.getName() + "发生异常:" + e.getMessage(), e);
            throw e;
        }
        return list;
    }


    /**
     * 解析当天交易明细的报告，将解析的结果添加到detailInfoList
     *
     * @param file            交易明细文件
     * @param detailInfoList  当天交易明细报告，返回此list
     * @param payInfoList     匹配到并已更新状态的付款数据
     * @param balanceInfoList 账户余额信息
     */
    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
                               List<OverseaBalance> balanceInfoList) {
        String name = file.getName();
        // Files whose name lacks "MT942" are skipped without logging.
        if (!isNeedToProcessFile(name)) {
            return;
        }

        try {
            List<SwiftTextBlock> list = readFileContentAsString(file);
            for (SwiftTextBlock swiftTextBlock : list) {
                parseCurrDetails(swiftTextBlock, name, detailInfoList, payInfoList, balanceInfoList);
            }
        }
        catch (Exception e) {
            // An exception in any block stops the rest of the file, but details and payments
            // already appended stay in the lists.
            logger.error(String.format(ResManager.loadKDString("处理当日交易明细报告[%1$s]出错:%2$s", "BNPP_H2H_MT942_Handler_0", "ebg-aqap-banks-bnpp-h2h",
                    new Object[0]), name, e.getMessage()), e);
        }
    }

    private void parseCurrDetails(SwiftTextBlock swiftTextBlock, String fileName, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {
        new Field20(swiftTextBlock.getTagValue("20"));
        new Field21(swiftTextBlock.getTagValue("21"));
        Field25 f25 = new Field25(swiftTextBlock.getTagValue("25"));
        logger.info("Field25:"+f25.toString());
        new Field28C(swiftTextBlock.getTagValue("28C"));
        Field34F f34F = new Field34F(swiftTextBlock.getTagValue("34F"));
        new Field13D(swiftTextBlock.getTagValue("13D"));
        // The account comes from the first component of tag 25 and the currency from the first
        // component of tag 34F.
        String acntNumber = f25.getComponent1();
        String currency = f34F.getComponent1();
        // Drops everything from the last hyphen when the account text contains the currency code,
        // e.g. "12345678-EUR" with currency EUR becomes "12345678".
        if (acntNumber.contains(currency) && acntNumber.lastIndexOf("-") >= 0) {
            acntNumber = acntNumber.substring(0, acntNumber.lastIndexOf("-"));
        }
        parse61To86Tags(swiftTextBlock, acntNumber, currency, fileName, detailInfoList, payInfoList);
    }

    /**
     * 解析多个61、86段
     */
    private void parse61To86Tags(SwiftTextBlock swiftTextBlock, String acntNumber, String currency, String fileName, List<OverseaDetail> detailList, List<PaymentInfo> payInfoList) {
        List<Tag> tags = swiftTextBlock.getTags();
        // Positions of every :61: tag in the block; a block without one yields no details.
        int[] tag61Index = SwiftTagsUtils.getTagsIndex(tags, "61");
        if (0 == tag61Index.length)
            return;
        for (int tagIndex : tag61Index) {
            Field61 field61 = new Field61(tags.get(tagIndex).getTagValue());
            // The detail number is the field's string form with every ", " removed and its first
            // and last characters dropped.
            String onlyId = field61.toString().replaceAll(", ", "");
            onlyId = onlyId.substring(1, onlyId.length() - 1);
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // component2 is treated as month and day (MMDD); the current year is prefixed so the
            // result can be compared with today's yyyyMMdd, and lines for any other day are
            // skipped.
            String time = today.substring(0, 4) + field61.getComponent2();
            if(!today.equals(time)) {
                logger.info(ResManager.loadKDString("该笔明细交易日期不是今天，不进行解析", "BNPP_H2H_MT942_Handler_1", "ebg-aqap-banks-bnpp-h2h",
                        new Object[0]));
                continue;
            }
            OverseaDetail detail = new OverseaDetail();
            detail.setTxDate(LocalDate.parse(time, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detail.setDetail_no(onlyId);
            detail.setNumber(acntNumber);
            detail.setPayBankName("BNPP");
            // Needs the context set by initContext.
            detail.setPayBankVersion(this.context.getBankVersionID());
            detail.setDetailFileName(fileName);
            detail.setCreatetime(LocalDateTime.now());
            detail.setCustomId(EBContext.getContext().getCustomID());

            detail.setCurrency(currency);
            BigDecimal amount = field61.getComponent5AsBigDecimal();
            String creditOrDebit = field61.getComponent3();
            // C/EC is stored as CREDIT and D/ED as DEBIT, with the amount as given. RC/RD keep the
            // direction but negate the amount, so 100.00 with RD is stored as DEBIT -100.00.
            if ("C".equalsIgnoreCase(creditOrDebit) || "EC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount);
            }
            else if ("D".equalsIgnoreCase(creditOrDebit) || "ED".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount);
            }
            //以R字母开头的标志为退单
            else if ("RC".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("CREDIT");
                detail.setTxAmt(amount.multiply(new BigDecimal("-1")));
            }
            else if ("RD".equalsIgnoreCase(creditOrDebit)) {
                detail.setCordFlag("DEBIT");
                detail.setTxAmt(amount.multiply(new BigDecimal("-1")));
            }
            else {
                // An unknown mark only logs: the direction and amount stay unset, but the detail
                // is still added.
                logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向.", "BNPP_H2H_MT940_Handler_2",
                        "ebg-aqap-banks-bnpp-h2h", new Object[0]), creditOrDebit));
            }

            // Customer reference is trimmed and lower-cased, with null giving ""; it is saved in
            // extField1 and is also the key for the payment lookup below.
            String custRef = field61.getComponent7() == null ? "" : field61.getComponent7().trim().toLowerCase();
            detail.setExtField1(custRef);


            logger.info("Field61:"+field61.toString());
            String transType = field61.getComponent6();
            detail.setTransType(transType);

            //查找紧随该61段的86段
            Tag tag86 = SwiftTagsUtils.getTagBetween(tags, "86", tagIndex, tagIndex + 1);
            // Without a matching :86: tag, the explanation and counterparty fields stay unset.
            if (null != tag86) {
                Field86 field86 = new Field86(tag86.getTagValue());
                logger.info("Field86:"+field86.toString());
                StringBuilder str = new StringBuilder();
                List<String> field86List = field86.getComponents();
                // Components are joined with no separator, and empty or literal "null" parts are
                // skipped.
                for(String fie : field86List ){
                    if(StringUtils.isEmpty(fie) || "null".equals(fie))
                        continue;
                    str.append(fie);
                }
                // The full :86: text is set first; parseField86Payment then replaces it with the
                // REMI value when one is present.
                detail.setExplanation(str.toString());
                parseField86Payment(str.toString(), detail);
                //如果对方户名为nonref，则设为空
                if("NONREF".equalsIgnoreCase(detail.getBenefitAccName()))
                    detail.setBenefitAccName("");
            }


            //如果是付款的回单信息，则找到数据库中对应的付款数据，更新付款状态
            try {
                // Only plain credit or debit marks (C, EC, D, ED) mark a found payment as SUCCESS,
                // so reversals and unknown marks never change payment state.
                PaymentInfo paymentInfo = OverseaDBHelper.getPaymentInfoByBankDetailSeqId(custRef);
                if (paymentInfo != null && ("C".equalsIgnoreCase(creditOrDebit) || "EC".equalsIgnoreCase(creditOrDebit)
                        || "D".equalsIgnoreCase(creditOrDebit) || "ED".equalsIgnoreCase(creditOrDebit))) {
                        //设置该笔付款状态为成功
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "BNPP_H2H_MT940_Handler_3", "ebg-aqap-banks-bnpp-h2h", new Object[0]), "PAY_SUCCESS", ResManager.loadKDString("交易成功", "BNPP_H2H_MT940_Handler_3", "ebg-aqap-banks-bnpp-h2h", new Object[0]));
                        payInfoList.add(paymentInfo);
                }
            }
            catch (Exception e) {
                // A lookup failure is only logged; the detail is still added below.
                logger.info(String.format(ResManager.loadKDString("查询数据库中的付款数据失败，无法更新付款状态%1$s", "BNPP_H2H_MT940_Handler_4", "ebg-aqap-banks-bnpp-h2h", new Object[]{}), e));
            }
            detailList.add(detail);
        }
    }

    /**
     * 从86段内容中解析BENM、ORDP和REMI信息
     */
    private void parseField86Payment(String tag86, OverseaDetail detail) {
        // Expects "/BENM/account/bank/name": account and bank must each be followed by a slash,
        // and the name runs to the next slash or to the end. For example, "/BENM/111/BANKX/NAMEY"
        // gives 111, BANKX and NAMEY.
        if (tag86.contains("/BENM/")) {
            logger.info("BENM:");
            String substring1 = tag86.substring(tag86.indexOf("/BENM/") +6);
            logger.info("substring1:"+substring1);
            String value1 = substring1.substring(0 , substring1.indexOf("/"));
            logger.info("value1:"+value1);
            detail.setBenefitAccNo(value1);
            String substring2 = substring1.substring(substring1.indexOf("/") + 1);
            logger.info("substring2:"+substring2);
            String value2 = substring2.substring(0 , substring2.indexOf("/"));
            logger.info("value2:"+value2);
            detail.setBenefitBankName(value2);
            String substring3 = substring2.substring(substring2.indexOf("/") + 1);
            logger.info("substring2:"+substring3);
            String value3 = substring3.indexOf("/") == -1 ? substring3 : substring3.substring(0 , substring3.indexOf("/"));
            logger.info("value2:"+value3);
            detail.setBenefitAccName(value3);
        }
        // Same layout as BENM and the same setters; because this check runs second, ORDP values
        // replace BENM values when both are present.
        if (tag86.contains("/ORDP/")) {
            logger.info("ORDP:");
            String substring1 = tag86.substring(tag86.indexOf("/ORDP/") + 6);
            logger.info("substring1:"+substring1);
            String value1 = substring1.substring(0 , substring1.indexOf("/"));
            logger.info("value1:"+value1);
            detail.setBenefitAccNo(value1);
            String substring2 = substring1.substring(substring1.indexOf("/") + 1 );
            logger.info("substring2:"+substring2);
            String value2 = substring2.substring(0 , substring2.indexOf("/"));
            logger.info("value2:"+value2);
            detail.setBenefitBankName(value2);
            String substring3 = substring2.substring(substring2.indexOf("/") + 1);
            logger.info("substring2:"+substring3);
            String value3 = substring3.indexOf("/") == -1 ? substring3 : substring3.substring(0 , substring3.indexOf("/"));
            logger.info("value2:"+value3);
            detail.setBenefitAccName(value3);
        }
        // Remittance text runs to the next slash or to the end, e.g. "/REMI/INV 7/X" gives "INV
        // 7", and replaces the explanation set by the caller.
        if (tag86.contains("/REMI/")) {
            logger.info("REMI:");
            String substring1 = tag86.substring(tag86.indexOf("/REMI/")  + 6);
            logger.info("substring1:"+substring1);
            String value1 = "";
            if(substring1.indexOf("/") == -1){
                value1 = substring1;
            }else {
                value1 = substring1.substring(0 , substring1.indexOf("/"));
            }
            logger.info("value1:"+value1);
            detail.setExplanation(value1);
        }
    }

    @Override
    public void initContext(EBContext ebContext) {
        // Stores the context that parse61To86Tags reads for the bank version.
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // A case-sensitive substring check on the file name.
        return fileName.contains("MT942");
    }
}
