/*
 * Declares the configurable business parameters for the BJB_DC bank version and exposes static
 * accessors that the payment, salary and balance services can call to read the current settings.
 * Each parameter is a static PropertyConfigItem built once. getAllPropertyConfigItems merges these
 * items with the parent's additional items, drops the area-code item and attaches the account-type
 * choices. The accessors read each item's current value and compare it case-insensitively against
 * fixed interface names or account-type codes, so a stored value outside those choices makes every
 * matching check return false.
 */
package kd.ebg.aqap.banks.bjb.dc;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Agency unit number for salary payment; it is built with isAccNo(true) and read through
     * getPaySalaryNo with the payer account number as the object id, so one value can be kept per
     * account.
     */
    private static final PropertyConfigItem BJB_DC_PAYSALARYNO = PropertyConfigItem.builder()
            .key("bjb_dc_PaySalaryNo")
            .mlName(new MultiLangEnumBridge("代发工资代理单位编号", "BankBusinessConfig_0", "ebg-aqap-banks-bjb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("代发工资接口的代理单位编号，代发业务时使用。", "BankBusinessConfig_1", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("此配置涉及接口及字段有：", "BankBusinessConfig_34", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("CebankGZBatchPayNewOp（paySalaryNo）。", "BankBusinessConfig_35", "ebg-aqap-banks-bjb-dc")
            ))
            .isAccNo(true)
            .build();
    /**
     * Chooses the ordinary payment interface; the three display names pair by position with the
     * three sourceValues, so the third option is stored as CebankKHReimburseOp, and the default is
     * the old precontract interface.
     */
    private static final PropertyConfigItem BJB_DC_PAY_WAY_INTERFACE = PropertyConfigItem.builder()
            .key("bjb_dc_pay_way_interface")
            .mlName(new MultiLangEnumBridge("普通付款接口选择", "BankBusinessConfig_2", "ebg-aqap-banks-bjb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("普通付款接口选择：", "BankBusinessConfig_13", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("1)旧银企预约转账交易接口：CebankPayWithPrecontractOp，默认方式", "BankBusinessConfig_14", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("2)新银企预约转账交易接口：对公对私付款选择新银企预约转账交易接口CebankPayWithNewPrecontractOp。", "BankBusinessConfig_15", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("3)对公转账接口，对私报销接口：对公付款选择新银企预约转账交易接口CebankPayWithNewPrecontractOp，对私付款选择同行代报销接口CebankGZBatchPayNewJCOp，跨行代发报销接口CebankKHReimburseOp", "BankBusinessConfig_22", "ebg-aqap-banks-bjb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("旧银企预约转账交易接口", "BankBusinessConfig_6", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("新银企预约转账交易接口", "BankBusinessConfig_7", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("对公转账接口，对私报销接口", "BankBusinessConfig_23", "ebg-aqap-banks-bjb-dc")
            ))
            .sourceValues(Lists.newArrayList("CebankPayWithPrecontractOp", "CebankPayWithNewPrecontractOp", "CebankKHReimburseOp"))
            .defaultValues(Lists.newArrayList("CebankPayWithPrecontractOp"))
            .mustInput(true)
            .build();

    /**
     * Public so other code can reference the item; it reuses the parent's shared false/true name
     * and value lists with false as default and is grouped as a payment business parameter.
     */
    public static final PropertyConfigItem BJB_DC_IS_ADDKDFLAG = PropertyConfigItem.builder()
            .key("bjb_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_8", "ebg-aqap-banks-bjb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,区分付款是否由银企发起):", "BankBusinessConfig_16", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("1)是 ：支付时在付款摘要属性中加入KD标记，摘要中将显示KD标记字符串；业务系统将通过KD标记将付款单据与交易明细关联。", "BankBusinessConfig_17", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("2)否 ：在支付时不加入KD标记，默认方式。", "BankBusinessConfig_18", "ebg-aqap-banks-bjb-dc")))
            .mlSourceNames(BankBusinessConfig.mlFalseTrueCN)
            .sourceValues(BankBusinessConfig.falseTrueEN)
            .defaultValues(BankBusinessConfig.defaultFalse)
            .mustInput(Boolean.TRUE)
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .build();
    /**
     * Hidden click-text item for how the transaction-detail summary is chosen; no accessor in this
     * class reads it.
     */
    private static final PropertyConfigItem BJB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_12","ebg-aqap-banks-bjb-dc"))
            .mlDesc(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_12","ebg-aqap-banks-bjb-dc"))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .isHide(true)
            .build();
    /**
     * Upper bound on how many payment or salary items go into one bank batch, kept as an integer
     * of at least 1 with 60 as default.
     */
    private static final PropertyConfigItem BATCH_PAY_SIZE = PropertyConfigItem.builder()
            .key("batchPaySize")
            .mlName(new MultiLangEnumBridge("批量支付笔数", "BankBusinessConfig_24", "ebg-aqap-banks-bjb-dc"))
            .mlDesc(new MultiLangEnumBridge("付款单和代发单并笔支付的最大笔数", "BankBusinessConfig_25", "ebg-aqap-banks-bjb-dc"))
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .set2Integer()
            .set2MinValueNum(1)
            .mustInput(true)
            .defaultValues(Lists.newArrayList("60"))
            .build();
    /**
     * Picking CebankQueryBalanceOp also returns the previous day's balance, which is what
     * queryLastDayBalance tests for; the default batch interface returns only the real-time
     * balance.
     */
    private static final PropertyConfigItem BJB_DC_BALANCE_INTERFACE = PropertyConfigItem.builder()
            .key("bjb_dc_balance_interface")
            .mlName(new MultiLangEnumBridge("余额查询接口选择", "BankBusinessConfig_26", "ebg-aqap-banks-bjb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("选择批量余额查询接口CebankQueryAllBalanceOp时，银行返回只有实时余额；", "BankBusinessConfig_27", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("选择查询账户余额接口CebankQueryBalanceOp时，银行返回有实时余额和昨日余额；", "BankBusinessConfig_28", "ebg-aqap-banks-bjb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("1）批量余额查询（CebankQueryAllBalanceOp），默认选项；", "BankBusinessConfig_29", "ebg-aqap-banks-bjb-dc"),
                    new MultiLangEnumBridge("2）查询账户余额（CebankQueryBalanceOp）；", "BankBusinessConfig_30", "ebg-aqap-banks-bjb-dc")
            ))
            .sourceValues(Lists.newArrayList("CebankQueryAllBalanceOp", "CebankQueryBalanceOp"))
            .defaultValues(Lists.newArrayList("CebankQueryAllBalanceOp"))
            .mustInput(true)
            .build();

    /**
     * Must equal the version ID set in BjbDcMetaDataImpl.metaDataInit so this config is tied to
     * the same bank version.
     */
    @Override
    public String getBankVersionID() {
        return "BJB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the parent's additional items and appends this bank's own six items to the
        // end of that list.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true, false);
        list.addAll(Lists.newArrayList(BJB_DC_PAYSALARYNO, BJB_DC_PAY_WAY_INTERFACE, BJB_DC_IS_ADDKDFLAG, BJB_DC_DetailDesc, BATCH_PAY_SIZE,BJB_DC_BALANCE_INTERFACE));

        // Removes through the iterator so that deleting while looping does not throw
        // ConcurrentModificationException; any item keyed bank_area_code is dropped, including
        // duplicates.
        Iterator<PropertyConfigItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            PropertyConfigItem propertyConfigItem = iterator.next();
            if (Objects.equals(propertyConfigItem.getKey(), "bank_area_code")) {
                iterator.remove();
            }
        }

        // Supplies the account-type choices as three labels paired by position with the codes
        // normal, collection and fixed; isCollectAcnt and isCashPoolAcnt compare against these
        // codes.
        specialAccNoTypeMl(list, Lists.newArrayList(
                new MultiLangEnumBridge("普通类", "BankBusinessConfig_19", "ebg-aqap-banks-bjb-dc")
                , new MultiLangEnumBridge("归集户", "BankBusinessConfig_20", "ebg-aqap-banks-bjb-dc")
                , new MultiLangEnumBridge("定期户", "BankBusinessConfig_21", "ebg-aqap-banks-bjb-dc")), Lists.newArrayList("normal", "collection", "fixed"));

        return list;
    }


    /**
     * 支付时是否需要在摘要中加入KD标记
     */
    public static boolean isAddKDFlagToPay() {
        return BJB_DC_IS_ADDKDFLAG.getCurrentValueAsBoolean();
    }

    /**
     * Returns the agency unit number stored for this payer account.
     */
    public static String getPaySalaryNo(String payAccNo) {
        return BJB_DC_PAYSALARYNO.getCurrentValueWithObjectID(payAccNo);
    }

    /**
     * Exactly one of the three pay-way checks is true when the stored value is one of the three
     * sourceValues, since all three compare the same item ignoring case.
     */
    public static boolean isCebankPayWithNewPrecontractOp() {
        return "CebankPayWithNewPrecontractOp".equalsIgnoreCase(BJB_DC_PAY_WAY_INTERFACE.getCurrentValue());
    }

    public static boolean isCebankPayWithPrecontractOp() {
        return "CebankPayWithPrecontractOp".equalsIgnoreCase(BJB_DC_PAY_WAY_INTERFACE.getCurrentValue());
    }

    public static boolean isCebankKHReimburseOp() {
        return "CebankKHReimburseOp".equalsIgnoreCase(BJB_DC_PAY_WAY_INTERFACE.getCurrentValue());
    }

    /**
     * For example, with the default the result is 60, so 150 items would need at least three
     * batches if callers split by this size.
     */
    public static int getBatchPaySize() {
        return BATCH_PAY_SIZE.getCurrentValueAsInt();
    }

    /**
     * Returns true only when the account's configured type is fixed, the third account-type code
     * set in getAllPropertyConfigItems.
     */
    public static boolean isCashPoolAcnt(String accNo) throws EBServiceException {
        return "fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }


    /**
     * Returns true only when the account's configured type is collection.
     */
    public static boolean isCollectAcnt(String accNo) throws EBServiceException {
        return "collection".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }

    /**
     * True only when the balance interface is set to CebankQueryBalanceOp, the option that also
     * returns the previous day's balance.
     */
    public static boolean queryLastDayBalance() {
        return "CebankQueryBalanceOp".equalsIgnoreCase(BJB_DC_BALANCE_INTERFACE.getCurrentValue());
    }
}
