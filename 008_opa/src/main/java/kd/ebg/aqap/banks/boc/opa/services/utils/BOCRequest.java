/*
 * Holds one open-platform request as a head and a body, and builds the string to be signed from
 * them. toString joins seven fields with BOCUtil.GAP in a fixed order, so changing that order, or
 * any of those fields after signing, produces a string the signature does not cover. sign and
 * encryptKey are filled by callers and are not part of that string.
 */
package kd.ebg.aqap.banks.boc.opa.services.utils;

/**
 * 开放平台请求报文：msgHead（应用、流水、时间戳、签名及加密信息）与 msgBody（业务数据 data）。
 * toString() 给出待签名串，与银行响应的验签串同序：
 * appId&amp;requestId&amp;timestamp&amp;signId&amp;signMethod&amp;encryptType&amp;data（data 为加密前的明文）。
 */
public class BOCRequest {

    private MsgHead msgHead;

    private MsgBody msgBody;

    public MsgHead getMsgHead() {
        return msgHead;
    }

    public void setMsgHead(MsgHead msgHead) {
        this.msgHead = msgHead;
    }

    public MsgBody getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(MsgBody msgBody) {
        this.msgBody = msgBody;
    }

    @Override
    public String toString() {
        // Both parts must be set first, or this throws NullPointerException; call it while the
        // body still holds the plaintext.
        return msgHead.getAppId() + BOCUtil.GAP
                + msgHead.getRequestId() + BOCUtil.GAP
                + msgHead.getTimestamp() + BOCUtil.GAP
                + msgHead.getSignId() + BOCUtil.GAP
                + msgHead.getSignMethod() + BOCUtil.GAP
                + msgHead.getEncryptType() + BOCUtil.GAP
                + msgBody.getData();
    }

    public static class MsgHead {
        private String appId;
        private String requestId;
        private String timestamp;
        // 签名密钥标识、签名算法（SM3withSM2）、报文加密算法（SM4），每笔请求相同
        private String signId = "1";
        private String signMethod = "SM2";
        private String encryptType = "SM4";
        /**
         * Set from the string toString returns, so it is never part of what is signed.
         */
        private String sign;
        // SM2 公钥加密后的 SM4 会话密钥
        private String encryptKey;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getSignId() {
            return signId;
        }

        public String getSignMethod() {
            return signMethod;
        }

        public String getEncryptType() {
            return encryptType;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public String getEncryptKey() {
            return encryptKey;
        }

        public void setEncryptKey(String encryptKey) {
            this.encryptKey = encryptKey;
        }
    }

    public static class MsgBody {
        /**
         * The business payload; its value at signing time is what toString uses.
         */
        private String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
