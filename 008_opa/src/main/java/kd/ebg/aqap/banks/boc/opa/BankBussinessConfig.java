/*
 * Declares the bank-specific settings this channel adds on top of the framework's additional bank
 * settings, and gives static lookups for them. The tri-sign ID item is stored per account (isAccNo
 * true) with an empty default, and QryApplyImpl saves it under the same key once a signing is
 * valid. getAppId does not read BOC_APP_ID; it hands a customer ID to BOCUtil.getExclusiveAppID.
 */
package kd.ebg.aqap.banks.boc.opa;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.boc.opa.services.utils.BOCUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBussinessConfig extends BankPropertyConfig {

    public static final String TRI_SIGN_ID = "triSignId";
    public static final String BOC_APP_ID_KEY = "boc_app_id";


    /**
     * Per-account item: getTriSignId reads it by account number, so its value is empty until a
     * signing query reports status V for that account.
     */
    private static final PropertyConfigItem TRISIGNID = PropertyConfigItem.builder().key(TRI_SIGN_ID).mlName(new MultiLangEnumBridge("三方签约ID", "BankBussinessConfig_0", "ebg-aqap-banks-boc-opa"))
            .mlDesc(new MultiLangEnumBridge("三方签约ID,固定值", "BankBussinessConfig_1", "ebg-aqap-banks-boc-opa")).defaultValues(Lists.newArrayList("")).isAccNo(true).build();

    private static final PropertyConfigItem BOC_APP_ID = PropertyConfigItem.builder().key(BOC_APP_ID_KEY).mlName(new MultiLangEnumBridge("中国银行对应的应用appId", "BankBussinessConfig_2", "ebg-aqap-banks-boc-opa"))
            .mlDesc(new MultiLangEnumBridge("请求参数需要用到app_id,固定值", "BankBussinessConfig_3", "ebg-aqap-banks-boc-opa")).isAccNo(false).build();


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Framework items come first, then TRISIGNID and BOC_APP_ID, so the list always ends with
        // these two; 16 is only the starting capacity.
        List<PropertyConfigItem> propertyConfigItems = new ArrayList<>(16);
        propertyConfigItems.addAll(getBankAddtionalPropertyConfigItems());
        propertyConfigItems.add(TRISIGNID);
        propertyConfigItems.add(BOC_APP_ID);
        return propertyConfigItems;
    }

    public static String getTriSignId(String accNo) throws EBServiceException {
        return TRISIGNID.getCurrentValueWithObjectID(accNo);
    }

    public static String getAppId(String customId) throws EBServiceException {
        return BOCUtil.getExclusiveAppID(customId);
    }

    @Override
    public String getBankVersionID() {
        // Must equal the version ID set in BocOpaMetaDataImpl.metaDataInit, which uses the same
        // "BOC_OPA" literal.
        return "BOC_OPA";
    }
}
