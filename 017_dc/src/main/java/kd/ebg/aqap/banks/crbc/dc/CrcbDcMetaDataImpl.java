/*
 * Describes this bank version to the framework: connection basics, a localized name and
 * identifiers, the ten service classes it offers, its property configuration and the fields that
 * make a transaction detail unique. baseConfigInit and metaDataInit fill the template's settings
 * through setters. The getter overrides build a new list, map or config object on each call. No
 * batch or detail sequence-ID creators are registered, and the key-name list is empty.
 */
package kd.ebg.aqap.banks.crbc.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.crbc.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.crbc.dc.service.detail.HistoryDetailImpl;
import kd.ebg.aqap.banks.crbc.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.company.OtherBankCompanyPayImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.company.SameBankCompanyPayImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.individual.IndividualQueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;

public class CrcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        // The exchange protocol, the timeout of 3 and the UTF-8 charset set here apply to every
        // service of this version.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {

        // The bank name and the description use the same resource key, CrcbDcMetaDataImpl_0, so
        // both show the same localized text.
        setBankName(ResManager.loadKDString("华润银行", "CrcbDcMetaDataImpl_0", "ebg-aqap-banks-crbc-dc", new Object[0]));

        setBankVersionID("CRBC_DC");
        setBankShortName("CRBC");
        setBankVersionName(ResManager.loadKDString("华润银行直联版", "CrcbDcMetaDataImpl_1", "ebg-aqap-banks-crbc-dc", new Object[0]));
        setDescription(ResManager.loadKDString("华润银行", "CrcbDcMetaDataImpl_0", "ebg-aqap-banks-crbc-dc", new Object[0]));

        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Lists every service class of this version; a service class left out of this list is not
        // offered for this bank.
        return Lists.newArrayList(HistoryBalanceImpl.class, TodayBalanceImpl.class, HistoryDetailImpl.class, TodayDetailImpl.class,
                CompanyQueryPayImpl.class, OtherBankCompanyPayImpl.class, SameBankCompanyPayImpl.class,
                IndividualPayImpl.class, IndividualQueryPayImpl.class, PretreatmentImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Returns an empty list, so this version registers no batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call, so no configuration state is shared
        // between callers.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the five keys in the order they are put: account, transaction
        // date, amount, sequence account number and sequence number, each typed as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TRAN_DATE", DetailUniqueTypeEnum.STRING.getType());
        result.put("TRAN_AMT", DetailUniqueTypeEnum.STRING.getType());
        result.put("SEQ_ACC_NO", DetailUniqueTypeEnum.STRING.getType());
        result.put("SEQ_NO", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}
