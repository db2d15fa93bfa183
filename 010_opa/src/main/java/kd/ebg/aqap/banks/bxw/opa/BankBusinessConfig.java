/*
 * Supplies the bank's property settings: the whole list is what the base class's
 * additional-property lookup returns for two false flags, with nothing added.
 */
package kd.ebg.aqap.banks.bxw.opa;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 新网银行 - 属性配置类
 * 对应业务 MetaData 类
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * 获取所有属性参数设置
     *
     * @return
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = this.getBankAddtionalPropertyConfigItems(false, false);
        return list;
    }
}
