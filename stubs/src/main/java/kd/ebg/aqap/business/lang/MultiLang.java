package kd.ebg.aqap.business.lang;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the platform: common messages of the service templates. */
public class MultiLang {
    public static String getBankRequestDataEmptyTip() {
        return ResManager.loadKDString("银行请求报文为空。", "MultiLang_0", "ebg-aqap-business");
    }
}
