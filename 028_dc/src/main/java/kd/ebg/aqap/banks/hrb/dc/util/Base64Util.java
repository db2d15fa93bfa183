/*
 * Turns a message string into compact text by writing its GBK bytes through an in-memory Deflate
 * stream and then Base64-encoding the compressed bytes. Any failure is logged and rethrown as a
 * service exception.
 */
package kd.ebg.aqap.banks.hrb.dc.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

import org.apache.commons.codec.binary.Base64;

public class Base64Util {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Base64Util.class);

    // Deflate-compresses the GBK bytes of the message, then Base64-encodes the result
    public static String compressDataAndEncode(String data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DeflaterOutputStream zos = new DeflaterOutputStream(bos);
            zos.write(data.getBytes("GBK"));
            // Closing the deflater writes the final compressed block, so reading bos before this
            // would give truncated data.
            zos.close();
            return getenBASE64inCodec(bos.toByteArray());
        } catch (Exception ex) {
            logger.error("哈尔滨银行报文压缩base64编号出现异常", ex);
            // Null data or an unsupported charset also land here, so this method never returns
            // null.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("哈尔滨银行报文压缩base64编码出现异常。", "Base64Util_0", "ebg-aqap-banks-hrb-dc", new Object[0]), ex);
        }
    }

    public static String getenBASE64inCodec(byte[] b) {
        // A null array gives null back instead of throwing.
        if (b == null)
            return null;
        return Base64.encodeBase64String(b);
    }
}
