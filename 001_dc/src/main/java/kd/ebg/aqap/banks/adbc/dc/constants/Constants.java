/*
 * Holds the fixed identifiers for this bank version: the version ID and short name, display names
 * loaded through ResManager, the CNY currency code, and the dotted request code strings.
 */
package kd.ebg.aqap.banks.adbc.dc.constants;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public interface Constants {
    String BANK_VERSION_ID = "ADBC_DC";
    String BANK_NAME = ResManager.loadKDString("中国农业发展银行。", "Constants_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
    String SHORT_NAME = "ADBC";
    String BANK_VERSIOIN_NAME = ResManager.loadKDString("中国农业发展银行直联版", "Constants_1", "ebg-aqap-banks-adbc-dc", new Object[0]);
    List<String> BANK_KEY_NAMES = Lists.newArrayList(new String[]{ResManager.loadKDString("中国农业发展银行。", "Constants_0", "ebg-aqap-banks-adbc-dc", new Object[0]), ResManager.loadKDString("农发行", "Constants_2", "ebg-aqap-banks-adbc-dc", new Object[0])});
    /**
     * Each code is a plain string such as eb.qry.001.1; when one is passed to Packer as mesgCode,
     * it goes into the header unchanged, without padding.
     */
    String BIZ_CODE_BALANCE = "eb.qry.001.1";
    String BIZ_CODE_HIS_BALANCE = "eb.qry.039.1";
    String BIZ_CODE_DETAIL = "eb.qry.023.1";
    String BIZ_CODE_BCHPAY = "eb.biz.003.1";
    String BIZ_CODE_QUERY_PAY = "eb.biz.005.1";
    String BIZ_CODE_PAY = "eb.biz.001.1";
    String CNY = "CNY";
}
