/*
 * Builds the fixed-layout header placed before each request body, and measures body length.
 * createHeadMessage joins these parts in order: the user_id sender, a fixed receiver, a timestamp,
 * the given code, a message ID, a 16-character sequence field, flags and the body length padded to
 * eight digits. getLength returns the body's UTF-8 byte count padded to five digits.
 */
package kd.ebg.aqap.banks.adbc.dc.services;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.AdbcDcMetaDataImpl;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;

public class Packer {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(Packer.class);

    public static String createHeadMessage(String mesgCode, String bodyLen, PaymentInfo[] paymentInfos) {
        String beginFlag = "{H:";
        //发送方
        String sender = RequestContextUtils.getParameter().getBankParameter(AdbcDcMetaDataImpl.userId);
        //接收方
        String receiver = "ADBCBEDC"; //农发行
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String sendDateTime = dateFormat.format(now);
        //报文种类
        String mesgType = "XML";

        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss SSS");
        // Removing the space leaves 14 date-time digits plus 3 millisecond digits, 17 in all; the
        // substring below keeps the first 16, so the last millisecond digit is dropped.
        String uid = time.format(now).replaceAll(" ", "");
        //报文标识号
        String mesgId = uid.substring(0, 16);
        //反馈时，引用报文标识
        String refMesgID = "0000000000000000";
        //报文序号  取付款指令中批次号（后补空格）
        String messageCode = "";
        // Only the first payment's batch ID is used, so a non-null array needs at least one
        // element. A 5-character ID such as ABC12 is padded on the right with 11 spaces, and a
        // 20-character ID keeps only its last 16.
        if (paymentInfos != null) {
            logger.info("支付交易paymentInfos-----{}", paymentInfos[0]);
            String id = paymentInfos[0].getBankBatchSeqId();
            logger.info("支付交易BankBatchSeqId-----{}", paymentInfos[0].getBankBatchSeqId());
            //指令序号取批次号后16位
            if (id.length() <= 16) {
                messageCode = String.format("%-16s", id);  //不足16补空格
            } else {
                messageCode = id.substring(id.length() - 16);//取后16位
            }
            logger.info("id.length() ----{}", messageCode);
        } else {
            // For queries the sequence field reuses the message ID, so both fields carry the same
            // 16 characters.
            messageCode = uid.substring(0, 16);
            logger.info("余额查询、交易明细查询----{}", messageCode);
        }

        //报文分段标志
        char splitFlag = '0';
        //报文优先级
        char mesgPriority = '0';
        //同步标志
        char synFlag = '1';
        // 备用
        String reserve = "         ";
        //包尾
        String endFlag = "}\r\n";
        //报文长度
        int num = Integer.parseInt(bodyLen);

        // bodyLen was already parsed, so non-numeric input throws before this point. A length
        // string of up to 8 characters, such as 123, becomes 00000123; a longer string returns
        // localized text in place of a header.
        if (bodyLen.length() <= 8) {
            String mesgLength = String.format("%08d", num);
            StringBuilder sbHeader = new StringBuilder();
            sbHeader.append(beginFlag).append(sender).append(receiver);
            sbHeader.append(sendDateTime).append(mesgCode).append(mesgType).append(mesgId);
            sbHeader.append(refMesgID).append(messageCode).append(splitFlag);
            sbHeader.append(mesgPriority).append(mesgLength).append(synFlag);
            sbHeader.append(reserve).append(endFlag);
            return sbHeader.toString();
        } else {
            return ResManager.loadKDString("余额查询报文体长度过长======。", "Packer_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
        }
    }

    /**
     * 返回UTF-8字符集的字节长度
     * @return 补零至5位的字节长度
     */
    public static String getLength(String reqMsg){
        int length = 0;
        try {
            length = reqMsg.getBytes("UTF-8").length;
        } catch (Exception e) {
            logger.info(e.getMessage(),e);
        }
        // The pattern 00000 pads to at least five digits, so 42 bytes gives 00042. If encoding
        // fails, length stays 0 and 00000 is returned.
        DecimalFormat df = new DecimalFormat("00000");
        String strLen = df.format(length);

        return strLen;
    }
}
