/*
 * Registers the OCBCSG_DC bank version with the platform: its names, the UTF-8 charset, one extra
 * login parameter, the payment service classes and two statement-file handlers. It extends the
 * SFTP template. Payments go out as files, and their results come back through the MT940/MT942
 * handlers rather than through a query call. The listed QueryPayImpl makes no bank call: it only
 * turns payments submitted too long ago into unconfirmed ones. BankBusinessConfig supplies this
 * version's properties.
 */
package kd.ebg.aqap.banks.ocbcsg.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.services.handler.OCBCSG_DC_MT940_Handler;
import kd.ebg.aqap.banks.ocbcsg.dc.services.handler.OCBCSG_DC_MT942_Handler;
import kd.ebg.aqap.banks.ocbcsg.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.banks.ocbcsg.dc.services.payment.giro.PayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 华侨银行（新加坡）直联版：付款以文件经 SFTP 提交，付款结果与明细来自 MT940/MT942 文件。
 */
public class OcbcSgMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    /**
     * 与银行商定的付款文件名前缀（银行登录参数的键）
     */
    public static String pay_file_name = "pay_file_name";

    @Override
    public void baseConfigInit() {
        // Every string this version reads and writes through the template uses this charset.
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("华侨银行", "OcbcSgMetaDataImpl_0", "ebg-aqap-banks-ocbcsg-dc", new Object[0]));
        this.setBankVersionID("OCBCSG_DC");
        this.setBankShortName("OCBCSG");
        // The version name and the description load the same resource key, OcbcSgMetaDataImpl_1,
        // so they always show the same text.
        this.setBankVersionName(ResManager.loadKDString("华侨银行（新加坡）直联版", "OcbcSgMetaDataImpl_1", "ebg-aqap-banks-ocbcsg-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("华侨银行（新加坡）直联版", "OcbcSgMetaDataImpl_1", "ebg-aqap-banks-ocbcsg-dc", new Object[0]));
        // An empty key-name list: this version declares no key entries.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // The single extra login parameter is keyed by the pay_file_name constant, with an empty
        // default and both flags false. Its value is the file-name prefix that the bank assigns.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(pay_file_name,
                        new MultiLangEnumBridge("付款文件的前缀", "OcbcSgMetaDataImpl_2", "ebg-aqap-banks-ocbcsg-dc"),
                        new MultiLangEnumBridge("付款文件名的前缀，由银行提供。", "OcbcSgMetaDataImpl_3", "ebg-aqap-banks-ocbcsg-dc"),
                        "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The four payment classes, one per channel, all have the simple name PayImpl. So only the
        // GIRO/FAST one is imported, and the other three are written with their full package
        // names.
        return Lists.newArrayList(
                //GIRO/FAST付款
                PayImpl.class,
                //IFT付款
                kd.ebg.aqap.banks.ocbcsg.dc.services.payment.ift.PayImpl.class,
                //MEPS付款
                kd.ebg.aqap.banks.ocbcsg.dc.services.payment.meps.PayImpl.class,
                //TT付款
                kd.ebg.aqap.banks.ocbcsg.dc.services.payment.tt.PayImpl.class,
                //付款状态查询
                QueryPayImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is returned on each call.
        return new BankBusinessConfig();
    }

    /**
     * 注册 MT940/MT942 文件处理类
     */
    @Override
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        // Both handlers read the incoming statement files that carry payment results and account
        // details.
        return Lists.newArrayList(OCBCSG_DC_MT940_Handler.class, OCBCSG_DC_MT942_Handler.class);
    }
}
