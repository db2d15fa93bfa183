/*
 * Describes this bank plug-in to the framework: connection settings, display names and version ID,
 * the service classes it provides, the property configuration and the fields that make a detail
 * record unique. The framework calls these overrides. Each list-returning method builds a fresh
 * list on every call, so changing one returned list does not affect later results.
 */
package kd.ebg.aqap.banks.szsrcb.cmp;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.szsrcb.cmp.services.detail.DetailImpl;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.QueryPay;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.otherbank.TransferOtherBankImpl;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.samebank.TransferSameBankImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;

public class SzsrcbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector
{
    @Override
    public void baseConfigInit()
    {
        // Messages travel over TCP with a timeout of 3, in the unit the template uses, and are
        // encoded as GB18030.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GB18030");
    }

    @Override
    public void metaDataInit()
    {
        setBankName(ResManager.loadKDString("深圳农村商业银行", "SzsrcbMetaDataImpl_0",
                "ebg-aqap-banks-szsrcb-cmp", new Object[0]));
        setBankVersionID("SZSRCB_CMP");
        setBankShortName("SZSRCB");
        setBankVersionName(ResManager.loadKDString("深圳农村商业银行推广版","SzsrcbMetaDataImpl_1",
                "ebg-aqap-banks-szsrcb-cmp", new Object[0]));
        setDescription(ResManager.loadKDString("深圳农村商业银行", "SzsrcbMetaDataImpl_0",
                "ebg-aqap-banks-szsrcb-cmp", new Object[0]));
        // An empty, mutable list of key names is registered.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses()
    {
        // Six service implementations are registered: balance, detail, transfer to other banks,
        // transfer within the bank, payment pretreatment and payment status query.
        List<Class<? extends IBankService>> classes = Lists.newArrayList(BalanceImpl.class, DetailImpl.class, TransferOtherBankImpl.class,
                        TransferSameBankImpl.class, PretreatmentImpl.class, QueryPay.class);
        return classes;
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses()
    {
        // No batch sequence ID creators are supplied, so the list is empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses()
    {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig()
    {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // Detail records count as duplicates when account number, transaction date and host serial
        // number all match. The linked map keeps that insertion order, and each field is typed as
        // STRING.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("trDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("hostSerialNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}
