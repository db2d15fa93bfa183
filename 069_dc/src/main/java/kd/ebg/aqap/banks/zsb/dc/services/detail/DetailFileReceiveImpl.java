/*
 * Fetches a file over the configured connection and returns its content as an in-memory stream.
 * doBiz opens the connection, sends "#http_file#" followed by the address, reads the reply, and
 * decodes it from hex text into bytes. Any exception along the way, including one from decoding,
 * is wrapped in a service exception.
 */
package kd.ebg.aqap.banks.zsb.dc.services.detail;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class DetailFileReceiveImpl extends AbstractImpl{

    public DetailFileReceiveImpl() {

    }

    public InputStream doBiz(String address) {
        try {
            String requestStr = "#http_file#" + address;
            Preconditions.checkNotNull(requestStr, ResManager.loadKDString("打包后待发送的数据不能为空。",
                    "DetailFileReceiveImpl_0",  "ebg-aqap-banks-zsb-dc"));
            ConnectionFactory factory = this.getConnectionFactory();
            IConnection connection = this.getConnection(factory);
            this.openConnection(connection);
            // Try-with-resources closes the input stream before the output stream, and both are
            // closed before the result is returned.
            try (OutputStream outputStream = this.getOutputStream(connection)) {
                this.send(outputStream, requestStr);
                try (InputStream inputStream = this.getInputStream(connection)) {
                    String responseStr = this.recv(inputStream);
                    return this.parse(responseStr);
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("访问http文件服务异常：",
                    "DetailFileReceiveImpl_1", "ebg-aqap-banks-zsb-dc"), e);
        }
    }

    public InputStream parse(String responseStr) {
        byte[] fileBytes = hexStr2Byte(responseStr);
        InputStream ins = new ByteArrayInputStream(fileBytes);
        return ins;

    }

    public byte[] hexStr2Byte(String s) {
        String bytestr = "0123456789ABCDEF";
        char[] hexs = s.toCharArray();
        // Two hex characters make one byte, so an odd trailing character is ignored: "4F1" gives
        // one byte.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Only digits and uppercase A–F are found. Any other character gives indexOf -1, which
            // is added into n instead of being rejected.
            int n = bytestr.indexOf(hexs[2 * i]) * 16;
            n += bytestr.indexOf(hexs[2 * i + 1]);
            // "4F" gives 4*16+15 = 79. Masking keeps the low eight bits, so "FF" (255) is stored
            // as byte -1.
            bytes[i] = (byte) (n & 0xff);
        }
        return bytes;
    }
}
