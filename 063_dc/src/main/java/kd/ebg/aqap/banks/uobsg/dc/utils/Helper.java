/*
 * Utilities for this bank module: turning transaction codes into readable descriptions, naming
 * payment files from a prefix, the day and month and a sequence number, splitting and truncating
 * text for XML fields, looking up purpose codes, and copying counterpart details from a stored
 * payment onto a statement detail.
 */
package kd.ebg.aqap.banks.uobsg.dc.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.MetaDataImpl;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class Helper {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Helper.class);
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<String, String> transCode = new HashMap<>(16);
    static{
        transCode.put("NCHK","Cheque");
        transCode.put("NIBG","Interbank GIRO");
        transCode.put("NNET","NETS Transaction");
        transCode.put("NATM","ATM");
        transCode.put("NCSH","Cash Deposit");
        transCode.put("NCDM","Cash Deposit via CDM");
        transCode.put("NIFT","Inter-Account / Bank Fund Transfer via Internet Banking");
        transCode.put("NBLK","Bulk CO / Cheque");
        transCode.put("NLMS","Liquidity Management");
        transCode.put("NINT","Interest");
        transCode.put("NTRF","Transfer");
        transCode.put("NIBF","Interbank FAST");
        transCode.put("NSVC","Service Charge");
        transCode.put("NPEN","Penalty");
        transCode.put("NOTT","Overseas TT");

    }

    public static String transType(String code){
        // A null code gives an empty string, and an unknown code is returned as is: "NOTT" gives
        // "Overseas TT", while "XYZ" stays "XYZ".
        return code==null?"":transCode.getOrDefault(code,code);
    }
    //创建付款文件，获取DDMMNNN
    public synchronized static String getDDMMNNN() {
        // Synchronized and static, so callers in one JVM don't interleave while building names. On
        // 5 March, a sequence value of 007 gives 0503007. A sequence failure is reported as the
        // day's file limit being reached.
        try {
            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMM"));
            String seqNo3 = Sequence.getAutoincrementNumber(3);
            logger.info("SeqNo->{}",seqNo3);
            return date+seqNo3;
        } catch (EBServiceException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("今日生成付款文件数已达到上限，已无法创建文件名不重复的文件！",
                    "Helper_1",
                    "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }
    }
    //获取付款文件名
    public static String getFileName(){
        // The prefix comes from the pay_file_name bank parameter. With prefix PAY the name is
        // PAY0503007.xml.pgp, and with none it is 0503007.xml.pgp.
        String prefix = RequestContextUtils.getBankParameterValue(MetaDataImpl.pay_file_name);
        String fileName;
        if(StringUtils.isNotEmpty(prefix)){
            fileName = prefix + getDDMMNNN() + Constants.FILE_SUFFIX;
        }else{
            fileName = getDDMMNNN() + Constants.FILE_SUFFIX;
        }

        return fileName;
    }



    public void addressSplit(Element Cdtr_PstlAdr, String address, Namespace ns1) {
        addressSplit(Cdtr_PstlAdr, address, ns1, 3);
    }

    /**
     * The address is cut into 35-character pieces and each is trimmed into its own AdrLine. An
     * 80-character address gives three lines (35, 35, 10). A 106-character one needs four, which
     * throws when lines is 3.
     */
    public void addressSplit(Element Cdtr_PstlAdr, String address, Namespace ns1, int lines) {
        if (StringUtils.isEmpty(address)) {
            return;
        }
        List<String> strList = getStrList(address, 35);
        if ( strList.size() > lines) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款地址过长",
                    "Helper_2",
                    "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }
        for (String str : strList) {
            JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", str.trim()).setNamespace(ns1);
        }
    }
    public String formatStringByLength(String message, Integer length) {
        // Only strings longer than length are cut. Null, empty and shorter strings come back
        // unchanged.
        if (!StringUtils.isEmpty(message) && message.length() > length) {
            message = message.substring(0, length);
        }
        return message;
    }
    public static List<String> getStrList(String inputString, int length) {
        // The piece count is the length divided by the chunk size, rounded up. For 250 and 103
        // that is 2 plus 1 for the remaining 44, giving 3. An empty string gives no pieces.
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        return getStrList(inputString, length,size);
    }

    public static List<String> getStrList(String inputString, int length,int size) {
        List<String> list = new ArrayList<>(10);
        for (int index = 0; index < size; index++) {
            // Piece i covers characters i*length up to (i+1)*length, and the last piece is shorter
            // if the string ends first.
            String childStr = substring(inputString, index*length, (index + 1)*length);
            list.add(childStr);
        }
        return list;
    }

    public static String substring(String str, int f, int t) {
        // A start exactly at the end returns an empty string, and one past the end returns null. A
        // size larger than needed therefore adds empty or null entries.
        if (f > str.length()) return null;
        if (t > str.length()) {
            return str.substring(f);
        } else {
            return str.substring(f, t);
        }
    }

    public static String convert2PurposeCode(PaymentInfo paymentInfo, String interfaceCode) {
        String exp = paymentInfo.getExplanation();
        // The purpose code comes from UseKeyWordService, keyed by customer id, explanation,
        // interface code, "BEXP" and the fixed version "UOBSG_DC".
        String customId = EBContext.getContext().getCustomID();
        String bankVersion = "UOBSG_DC";

        return UseKeyWordService
                .getUseByKey(customId, exp, interfaceCode, "BEXP", bankVersion);
    }

    public static void fetchPayments(String bankBatchSeqID, DetailInfo detailInfo)
    {
        List<PaymentInfo> paymentInfoList = PaymentInfoService.getInstance().selectByBankBatchSeqID(bankBatchSeqID);
        // The opposite-party fields are filled only when exactly one payment matches the batch
        // sequence id. With none or several, detailInfo is left unchanged.
        if (paymentInfoList == null || paymentInfoList.size() != 1) {
            return;
        }
        PaymentInfo paymentInfo = paymentInfoList.get(0);
        detailInfo.setOppBankName(paymentInfo.getIncomeBankName());
        detailInfo.setOppAccName(paymentInfo.getIncomeAccName());
        detailInfo.setOppAccNo(paymentInfo.getIncomeAccNo());
    }
}
