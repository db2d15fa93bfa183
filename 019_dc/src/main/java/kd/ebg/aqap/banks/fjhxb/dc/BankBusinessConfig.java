/*
 * Declares the bank-specific settings for this connector as property items, each built once as a
 * static constant and exposed to the framework through getAllPropertyConfigItems. Two items are
 * read back at run time by static helpers: a global switch for adding a KD mark to payment
 * summaries, and a per-account salary protocol number. The four salary items are hidden and three
 * of them are read-only, so they carry fixed values (interface B2ESalaryPay, same-bank and
 * cross-bank support on, batch size 20) rather than user choices. All items are appended after the
 * inherited additional items, so their order in the returned list is the order written there.
 */
package kd.ebg.aqap.banks.fjhxb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Option lists and defaults such as mlFalseTrueCN, falseTrueEN and defaultFalse are not declared
 * here and come from BankPropertyConfig.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * A global yes/no switch that defaults to no; sourceValues and mlSourceNames are paired by
     * position, so the two lists must stay in the same false-then-true order.
     */
    private static final PropertyConfigItem fjhxb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("fjhxb_dc_isAddKDFlagToPay")
            .mlName( new MultiLangEnumBridge( "支付是否需要进行KD标记","BankBusinessConfig_0","ebg-aqap-banks-fjhxb-dc"))
            .mlDesc( Lists.newArrayList(
                    new MultiLangEnumBridge( "支付是否需要进行KD标记：（用途，摘要内增加一段包含KD字样的字符，用于区分是否为银企付款；影响：会影响付款单摘要及电子回单摘要的展示）","BankBusinessConfig_1","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge( "1)否 ：摘要不加入KD标记.默认方式;","BankBusinessConfig_2","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge( "2)是 ：摘要加入KD标记.","BankBusinessConfig_3","ebg-aqap-banks-fjhxb-dc") ) )
            .mlSourceNames( mlFalseTrueCN )
            .sourceValues( falseTrueEN )
            .defaultValues( defaultFalse )
            .mustInput( Boolean.TRUE )
            .build();

    /**
     * Returns the switch's current value as a boolean.
     */
    public static boolean isAddKDFlagToPay() {
        return fjhxb_dc_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    /**
     * Marked with isAccNo, so it holds one value per account rather than a single global value; it
     * has no default or option list, so the value is free text.
     */
    public static final PropertyConfigItem fjhxb_dc_ProtocolNum = PropertyConfigItem.builder()
            .key( "fjhxb_dc_ProtocolNum" )
            .mlName( new MultiLangEnumBridge( "代发协议编号","BankBusinessConfig_4","ebg-aqap-banks-fjhxb-dc" ) )
            .mlDesc( Lists.newArrayList(
                    new MultiLangEnumBridge( "代发协议名称，代发业务支付时使用。","BankBusinessConfig_44","ebg-aqap-banks-fjhxb-dc" ),
                    new MultiLangEnumBridge( "此配置使用接口及字段有：B2ESalaryPay （SalEntNo  签约代发协议编号）。","BankBusinessConfig_45","ebg-aqap-banks-fjhxb-dc" )) )
            .isAccNo( true )
            .build();

    /**
     * Looks up the protocol number stored for the given account number; callers pass the paying
     * account.
     */
    public static String getSalaryCode(String accNo) {
        return fjhxb_dc_ProtocolNum.getCurrentValueWithObjectID( accNo );
    }

    /**
     * 关联接口;
     */
    private static final PropertyConfigItem FJHXB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key( "SALARY_SELECT" )
            .mlName( new MultiLangEnumBridge( "关联接口","BankBusinessConfig_5","ebg-aqap-banks-fjhxb-dc"))
            .mlDesc( Lists.newArrayList(
                    new MultiLangEnumBridge( "已对接的代发业务接口:。","BankBusinessConfig_6","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge("代发工资(B2ESalaryPay)","BankBusinessConfig_7","ebg-aqap-banks-fjhxb-dc") ) )
            .mlSourceNames( Lists.newArrayList(
                    new MultiLangEnumBridge( "代发工资(B2ESalaryPay)","BankBusinessConfig_7","ebg-aqap-banks-fjhxb-dc")
            ) )
            .sourceValues( Lists.newArrayList( "B2ESalaryPay" ) )
            .defaultValues( Lists.newArrayList( "B2ESalaryPay" ) )
            .mustInput( true )
            .isHide(true)
            .type( BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName() )
            .build();

    /**
     * Its key has no fjhxb_dc_ prefix, like every salary item, and the description lines reuse the
     * BankBusinessConfig_10 and _11 resource IDs that FJHXB_DC_SALARY_OTHER_BANK also uses.
     */
    private static final PropertyConfigItem FJHXB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key( "SALARY_SAME_BANK" )
            .mlName( new MultiLangEnumBridge( "是否支持同行代发工资","BankBusinessConfig_8","ebg-aqap-banks-fjhxb-dc" ))
            .mlDesc( Lists.newArrayList(
                    new MultiLangEnumBridge( "是否支持同行代发工资:","BankBusinessConfig_9","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge( "1)是;","BankBusinessConfig_10","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge( "2)否;","BankBusinessConfig_11","ebg-aqap-banks-fjhxb-dc") ) )
            .mlSourceNames( mlTrueFalseCN )
            .sourceValues( trueFalseEN )
            .defaultValues( defaultTrue )
            .isHide(true)
            .readonly(true)
            .type( BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName() )
            .build();

    /**
     * Same shape as the same-bank item, including the default of true and the read-only, hidden
     * flags, differing only in key and label.
     */
    private static final PropertyConfigItem FJHXB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key( "SALARY_OTHER_BANK" )
            .mlName( new MultiLangEnumBridge( "是否支持跨行代发工资","BankBusinessConfig_12","ebg-aqap-banks-fjhxb-dc" ))
            .mlDesc( Lists.newArrayList(
                    new MultiLangEnumBridge( "是否支持跨行代发工资:","BankBusinessConfig_13","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge( "1)是;","BankBusinessConfig_10","ebg-aqap-banks-fjhxb-dc"),
                    new MultiLangEnumBridge( "2)否;","BankBusinessConfig_11","ebg-aqap-banks-fjhxb-dc") ) )
            .mlSourceNames( mlTrueFalseCN )
            .sourceValues( trueFalseEN )
            .defaultValues( defaultTrue )
            .isHide(true)
            .readonly(true)
            .type( BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName() )
            .build();

    /**
     * Names, values and default are all the single string "20", so the only selectable and stored
     * value is 20.
     */
    private static final PropertyConfigItem FJHXB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key( "SALARY_BATCH_SIZE" )
            .mlName( new MultiLangEnumBridge( "每批笔数","BankBusinessConfig_14","ebg-aqap-banks-fjhxb-dc" ) )
            .mlDesc( Lists.newArrayList(
                    new MultiLangEnumBridge( "代发接口每个批次支持的笔数。","BankBusinessConfig_15","ebg-aqap-banks-fjhxb-dc" )) )
            .sourceNames( Lists.newArrayList( "20" ) )
            .sourceValues( Lists.newArrayList( "20" ) )
            .defaultValues( Lists.newArrayList( "20" ) )
            .isHide(true)
            .readonly(true)
            .type( BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName() )
            .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The returned list must be mutable, since addAll is called on it next.
        List<PropertyConfigItem> items = getBankAddtionalPropertyConfigItems( true, false );
        // Adding an item here is what makes it visible to the framework; an item that is built but
        // left out of this list is never shown or saved.
        items.addAll( Lists.newArrayList(
                fjhxb_dc_isAddKDFlagToPay//支付是否需要进行KD标记
                , fjhxb_dc_ProtocolNum//协议编号
                , FJHXB_DC_SALARY_SELECT//关联接口
                , FJHXB_DC_SALARY_SAME_BANK//是否支持同行代发工资
                , FJHXB_DC_SALARY_OTHER_BANK//是否支持跨行代发工资
                , FJHXB_DC_SALARY_BATCH_SIZE//每批笔数
        ) );
        return items;
    }
}
