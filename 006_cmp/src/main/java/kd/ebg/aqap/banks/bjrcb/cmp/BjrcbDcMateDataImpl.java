/*
 * Supplies the framework with this bank's metadata: display names and version ID, extra front-end
 * login fields, the service classes it offers, base transport settings and the fields that
 * identify a unique transaction detail. The framework calls these overrides, and the class keeps
 * no state of its own beyond what the setters store in the template. The version ID set here is
 * the same literal that BankBusinessConfig returns, and getPropertyConfig supplies a new instance
 * of that class on each call.
 */
package kd.ebg.aqap.banks.bjrcb.cmp;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjrcb.cmp.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.bjrcb.cmp.services.detail.DetailImpl;
import kd.ebg.aqap.banks.bjrcb.cmp.services.payment.CompanyPayImpl;
import kd.ebg.aqap.banks.bjrcb.cmp.services.payment.CompanyPayQueryImpl;
import kd.ebg.aqap.banks.bjrcb.cmp.services.payment.PretreatmentImpl;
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

public class BjrcbDcMateDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

	@Override
	public void metaDataInit() {
		setBankName(ResManager.loadKDString("北京农村商业银行","BjrcbDcMateDataImpl_0","ebg-aqap-banks-bjrcb-cmp"));
		setBankVersionID("BJRCB_CMP");
		setBankShortName("BJRCB");
		setBankVersionName(ResManager.loadKDString("北京农村商业银行现金管理平台版","BjrcbDcMateDataImpl_1","ebg-aqap-banks-bjrcb-cmp"));
		setDescription(ResManager.loadKDString("北京农商银行现金管理平台","BjrcbDcMateDataImpl_2","ebg-aqap-banks-bjrcb-cmp"));
		setKeyNames(Lists.newArrayList());
	}

	@Override
	public List<BankLoginConfig> getBankFrontConfig() {
		// Keeps the template's default login fields and appends two more, with default values of
		// port 20010 and protocol TCP.
		List<BankLoginConfig> bankLoginConfigList = super.getBankFrontConfig();
		// 明细文件传输的端口和协议单独配置
		bankLoginConfigList.add(BankLoginConfigUtil.getMlBankLoginConfig("signPort",
				new MultiLangEnumBridge("明细文件传输端口","BjrcbDcMateDataImpl_3","ebg-aqap-banks-bjrcb-cmp"),
				new MultiLangEnumBridge("银企通通讯平台明细文件传输端口","BjrcbDcMateDataImpl_4","ebg-aqap-banks-bjrcb-cmp"),
				"20010", false, false));
		bankLoginConfigList.add(BankLoginConfigUtil.getMlBankLoginConfig("signProtocol",
				new MultiLangEnumBridge("交易明细文件通讯协议。","BjrcbDcMateDataImpl_9","ebg-aqap-banks-bjrcb-cmp"),
				new MultiLangEnumBridge("交易明细文件通讯协议。","BjrcbDcMateDataImpl_9","ebg-aqap-banks-bjrcb-cmp"),
				"TCP", true, false));
		return bankLoginConfigList;
	}

	/**
	 * Registers five service implementations for this bank: balance, detail, payment pretreatment,
	 * company payment and payment query.
	 */
	public List<Class<? extends IBankService>> getBizImplClasses() {
		return Lists.newArrayList(BalanceImpl.class,
				DetailImpl.class, PretreatmentImpl.class,
				CompanyPayImpl.class, CompanyPayQueryImpl.class);
	}

	/**
	 * No batch sequence ID creators are registered, and the detail sequence ID list below is empty
	 * as well.
	 */
	@Override
	public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
		return Lists.newArrayList();
	}

	@Override
	public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
		return Lists.newArrayList();
	}

	@Override
	public BankPropertyConfig getPropertyConfig() {
		return new BankBusinessConfig();
	}

	@Override
	public void baseConfigInit() {
		// Base transport defaults: TCP exchange, a timeout of 3 and GB18030 text encoding.
		setExchangeProtocol("TCP");
		setTimeOut(3);
		setCharSet("GB18030");
	}
	@Override
	public Map<String, String> getDetailUniqueRule(){
		// A LinkedHashMap keeps accNo, tr_acdt, host_serial_no, crdr_flag and amt in insertion
		// order, and each field is compared as a string type.
		Map<String, String> result = new LinkedHashMap<>(16);
		result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
		result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
		result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
		result.put("crdr_flag", DetailUniqueTypeEnum.STRING.getType());
		result.put("amt", DetailUniqueTypeEnum.STRING.getType());
		return result;
	}

	@Override
	public boolean isDetailSupportMultiCurrency() {
		// Reports to the framework that detail handling supports multiple currencies.
		return true;
	}
}
