package kd.ebg.aqap.common.framework.bank.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * Stand-in for the platform: what a bank version's metadata class tells the platform. What a version
 * does not say has the default given here (none, empty, false).
 */
public interface BankMetaDataCollector {
    /** The bank version's ID; by default the one its BankVersionMetaInfo gives. */
    default String getBankVersionID() {
        BankVersionMetaInfo info = getBankVersionMetaInfo();
        return info == null ? null : info.getBankVersionID();
    }

    default BankVersionMetaInfo getBankVersionMetaInfo() {
        return null;
    }

    /** Every setting a bank login of this version asks for. */
    default List<BankLoginConfig> getBankLoginConfig() {
        return new ArrayList<>();
    }

    List<Class<? extends IBankService>> getBizImplClasses();

    default List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return new ArrayList<>();
    }

    default List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return new ArrayList<>();
    }

    BankPropertyConfig getPropertyConfig();

    /** The fields (by name, with their DetailUniqueTypeEnum type) that together tell statement lines apart. */
    default Map<String, String> getDetailUniqueRule() {
        return new LinkedHashMap<>();
    }

    /** Per business code, how the bank's detail numbers are read. */
    default Map<String, Map<String, String>> getDetailNoRule() {
        return new LinkedHashMap<>();
    }

    default boolean isDetailSupportMultiCurrency() {
        return false;
    }

    default boolean isSupportExclusiveBankLogin() {
        return false;
    }

    /** The handlers of the files the bank leaves for the platform (e.g. statements over SFTP). */
    default List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        return new ArrayList<>();
    }

    /** Whether a file the bank left is deleted once handled. */
    default boolean isNeedDeleteSftpFile() {
        return false;
    }
}
