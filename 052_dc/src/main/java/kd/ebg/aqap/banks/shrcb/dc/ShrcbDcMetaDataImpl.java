/*
 * Describes this bank version to the framework: HTTP exchange settings, localized names and the
 * version ID, two extra login fields, the service implementations it provides, its property
 * config, and the fields that identify a unique transaction detail. The version ID set here
 * matches the one BankBusinessConfig returns, and getPropertyConfig creates that class.
 */
package kd.ebg.aqap.banks.shrcb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.company.inner.InnerPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.company.inner.InnerQueryPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.company.outter.OutterPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.company.outter.OutterQueryPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class ShrcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys of the extra login fields declared in getBankLoginExtraConfig; the password key's value
     * is userPWD, not the constant's name.
     */
    public static final String userID = "userID";//登陆ID
    public static final String userCipher = "userPWD";//登陆密码

    @Override
    public void baseConfigInit(){
        this.setExchangeProtocol("HTTP");//通讯协议为HTTP
        // The timeout value is passed as-is to the template, which decides its unit.
        this.setTimeOut(3);//通讯超时
        this.setCharSet("UTF-8");//默认的报文编码 ---固定
    }
    
    @Override
    public void metaDataInit() {
    	this.setBankName(ResManager.loadKDString("上海农商银行","ShrcbDcMetaDataImpl_0","ebg-aqap-banks-shrcb-dc"));//银行名称  --固定
    	this.setBankVersionID("SHRCB_DC");//版本号
    	this.setBankShortName("SHRCB");//银行简称  --固定
		this.setBankVersionName(ResManager.loadKDString("上海农商银行直联版","ShrcbDcMetaDataImpl_1","ebg-aqap-banks-shrcb-dc"));//版本标识名称
		this.setDescription(ResManager.loadKDString("上海农商银行","ShrcbDcMetaDataImpl_0","ebg-aqap-banks-shrcb-dc"));//描述
        
        // An empty key list registers no encryption or decryption keys for this bank.
        this.setKeyNames(Lists.newArrayList()); //加解密 key  --固定
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Both fields are supplied by the bank and have an empty explanation; set2password marks
        // only the second as a password field.
        return Lists.newArrayList(
				BankLoginConfigUtil.getMlBankLoginConfig(userID,//key
				        new MultiLangEnumBridge("用户登录ID", "ShrcbDcMetaDataImpl_2", "ebg-aqap-banks-shrcb-dc"),//name
						new MultiLangEnumBridge("银行提供", "ShrcbDcMetaDataImpl_3", "ebg-aqap-banks-shrcb-dc"),//来源
						""//说明
				),
                BankLoginConfigUtil.getMlBankLoginConfig(userCipher,//key
                        new MultiLangEnumBridge("用户登录密码", "ShrcbDcMetaDataImpl_4", "ebg-aqap-banks-shrcb-dc"),//name
                        new MultiLangEnumBridge("银行提供", "ShrcbDcMetaDataImpl_3", "ebg-aqap-banks-shrcb-dc"),//来源
                        ""//说明
                ).set2password()
        );
    }


	@Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each listed class is a service this version offers: balances, details, payment
        // pretreatment, and pay and query pairs for inner transfers, outer transfers and salary.
        return Lists
                .newArrayList(TodayBalanceImpl.class,//当日余额查询
                        HisBalanceImpl.class,//历史余额查询
                        DetailImpl.class,//交易明细查询
                        PretreatmentImpl.class,//支付预处理
                        InnerPayImpl.class,//企业银行内转支付
						InnerQueryPayImpl.class,//企业内转支付查询
                        OutterPayImpl.class,//企业银行外转支付
                        OutterQueryPayImpl.class,//企业银行外转支付查询
                        SalaryPayImpl.class,//工资业务支付
						SalaryQueryPayImpl.class//工资支付查询
						);
    }
    /**
     * 银行账户登录前台，字符集可编辑
     */
    @Override
	public List<BankLoginConfig> getBankFrontConfig(){
    	// Edits in place the entries of the list the parent returns: only the entry whose config
    	// ID is charset becomes editable, and all others keep their read-only state.
    	List<BankLoginConfig> bankFrontConfig =  super.getBankFrontConfig();
    	for (BankLoginConfig bankLoginConfig : bankFrontConfig) {
    		if("charset".equals(bankLoginConfig.getKey().getBankConfigId())) {
    			bankLoginConfig.setReadOnly(false);
    		}
		}
    	return bankFrontConfig;
	}
    
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty lists register no custom batch or detail sequence ID creators.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is built on every call.
        return new BankBusinessConfig();
    }

	@Override
	public boolean isDetailSupportMultiCurrency() {
		// Reports that detail queries support more than one currency.
		return true;
	}

	@Override
	public Map<String, String> getDetailUniqueRule() {
		// Account number, transaction date and core serial number together identify one detail
		// record, and each is compared as a string; LinkedHashMap keeps this order. Two details
		// with the same three values count as one.
		Map<String, String> result = new LinkedHashMap<>(16);
		result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
		result.put("tran_date", DetailUniqueTypeEnum.STRING.getType());
		result.put("core_Serial_Num", DetailUniqueTypeEnum.STRING.getType());
		return result;
	}
}
