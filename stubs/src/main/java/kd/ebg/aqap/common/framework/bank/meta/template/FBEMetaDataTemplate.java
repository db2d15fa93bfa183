package kd.ebg.aqap.common.framework.bank.meta.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the platform's metadata template: keeps what a connector sets in baseConfigInit and
 * metaDataInit, which init() runs in that order, and makes the bank login's settings from its parts
 * (front-end machine, bank login, supplements, front proxy, PGP, extra, concurrency).
 */
public abstract class FBEMetaDataTemplate implements BankMetaDataCollector {
    private static final String PROJECT = "ebg-aqap-common";

    /** The exchange protocol with the front-end machine (HTTP, HTTPS, TCP...). */
    protected String protocol;
    /** Minutes to wait for the front-end machine. */
    protected int timeout;
    protected String charset;
    /** The front-end machine's default host and port in the settings. */
    protected String host = "";
    protected String port = "";
    protected boolean isProtocolReadonly;
    protected boolean concurrentCountReadonly = true;
    /** Positions some settings take in the bank login's list, by setting key. */
    protected Map<String, Integer> sortMap = new LinkedHashMap<>();
    /** A setting for a test server's date (8 digits, yyyyMMdd) that some connectors offer. */
    protected BankLoginConfig testServerDate8 = BankLoginConfigUtil.getMlBankLoginConfig("testServerDate8",
            new MultiLangEnumBridge("测试服务器日期", "FBEMetaDataTemplate_0", PROJECT),
            new MultiLangEnumBridge("银行测试服务器的日期（yyyyMMdd），仅测试环境填写。", "FBEMetaDataTemplate_1", PROJECT),
            "", false, false);

    @Getter
    @Setter
    private String bankName;
    @Getter
    @Setter
    private String bankVersionID;
    @Getter
    @Setter
    private String bankShortName;
    @Getter
    @Setter
    private String bankVersionName;
    @Getter
    @Setter
    private String description;
    @Getter
    @Setter
    private List<String> keyNames;
    @Getter
    private MultiLangEnumBridge mlIpName = new MultiLangEnumBridge("前置机IP地址", "FBEMetaDataTemplate_2", PROJECT);
    @Getter
    private MultiLangEnumBridge mlIpDesc = new MultiLangEnumBridge("银行前置机的IP地址或域名。", "FBEMetaDataTemplate_3", PROJECT);
    @Getter
    private MultiLangEnumBridge mlPortName = new MultiLangEnumBridge("前置机端口号", "FBEMetaDataTemplate_4", PROJECT);
    @Getter
    private MultiLangEnumBridge mlPortDesc = new MultiLangEnumBridge("银行前置机的端口号。", "FBEMetaDataTemplate_5", PROJECT);
    @Getter
    private MultiLangEnumBridge mlExProtocolName = new MultiLangEnumBridge("通讯协议", "FBEMetaDataTemplate_6", PROJECT);

    public abstract void baseConfigInit();

    public abstract void metaDataInit();

    public void init() {
        baseConfigInit();
        metaDataInit();
    }

    public String getExchangeProtocol() {
        return protocol;
    }

    public void setExchangeProtocol(String exchangeProtocol) {
        this.protocol = exchangeProtocol;
    }

    public int getTimeOut() {
        return timeout;
    }

    public void setTimeOut(int timeOut) {
        this.timeout = timeOut;
    }

    public String getCharSet() {
        return charset;
    }

    public void setCharSet(String charSet) {
        this.charset = charSet;
    }

    public void setProtocolReadonly(boolean protocolReadonly) {
        this.isProtocolReadonly = protocolReadonly;
    }

    public void setConcurrentCountReadonly(boolean concurrentCountReadonly) {
        this.concurrentCountReadonly = concurrentCountReadonly;
    }

    /** Changes the names and descriptions of the front-end machine's host and port settings. */
    public Builder builder() {
        return new Builder();
    }

    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        return BankVersionMetaInfo.builder().bankVersionID(bankVersionID).bankShortName(bankShortName)
                .bankVersionName(bankVersionName).bankName(bankName).description(description).keyNames(keyNames)
                .build();
    }

    /** The front-end machine: host, port, protocol, timeout (minutes) and charset. */
    public List<BankLoginConfig> getBankFrontConfig() {
        List<BankLoginConfig> configs = new ArrayList<>();
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("ip", mlIpName, mlIpDesc, host, true, false));
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", mlPortName, mlPortDesc, port, true, false)
                .set2Integer());
        BankLoginConfig protocolConfig = BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", mlExProtocolName,
                mlExProtocolName, protocol == null ? "" : protocol.toUpperCase(), true, false);
        configs.add(isProtocolReadonly ? protocolConfig.set2ReadOnly() : protocolConfig);
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                new MultiLangEnumBridge("超时设置（分钟）", "FBEMetaDataTemplate_7", PROJECT),
                new MultiLangEnumBridge("等待银行前置机应答的分钟数。", "FBEMetaDataTemplate_8", PROJECT),
                String.valueOf(timeout), true, false).set2Integer());
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("charset",
                new MultiLangEnumBridge("字符集", "FBEMetaDataTemplate_9", PROJECT),
                new MultiLangEnumBridge("与银行前置机交换报文的字符集。", "FBEMetaDataTemplate_10", PROJECT),
                charset == null ? "" : charset, true, false).set2ReadOnly());
        return configs;
    }

    /** The bank login's own settings (customer numbers, user IDs...); none unless a connector says. */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return new ArrayList<>();
    }

    public List<BankLoginConfig> getBasicConfigSupplement() {
        return new ArrayList<>();
    }

    public List<BankLoginConfig> getFrontProxyConfig() {
        return new ArrayList<>();
    }

    public List<BankLoginConfig> getPgpConfigSupplement() {
        return new ArrayList<>();
    }

    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return new ArrayList<>();
    }

    /** How many requests may go to the bank at once. */
    public List<BankLoginConfig> getConcurrencyConfig() {
        BankLoginConfig count = BankLoginConfigUtil.getMlBankLoginConfig("concurrentCount",
                new MultiLangEnumBridge("并发数", "FBEMetaDataTemplate_11", PROJECT),
                new MultiLangEnumBridge("同时发往银行的请求数。", "FBEMetaDataTemplate_12", PROJECT),
                "1", true, false).set2Integer();
        List<BankLoginConfig> configs = new ArrayList<>();
        configs.add(concurrentCountReadonly ? count.set2ReadOnly() : count);
        return configs;
    }

    /** All the parts' settings in order, those named in sortMap moved to their positions. */
    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        List<BankLoginConfig> configs = new ArrayList<>();
        configs.addAll(getBankFrontConfig());
        configs.addAll(getBankLoginBanksConfig());
        configs.addAll(getBasicConfigSupplement());
        configs.addAll(getFrontProxyConfig());
        configs.addAll(getPgpConfigSupplement());
        configs.addAll(getBankLoginExtraConfig());
        configs.addAll(getConcurrencyConfig());
        for (Map.Entry<String, Integer> position : sortMap.entrySet()) {
            for (int i = 0; i < configs.size(); i++) {
                if (position.getKey().equals(configs.get(i).getKey().getBankConfigId())) {
                    BankLoginConfig config = configs.remove(i);
                    configs.add(Math.max(0, Math.min(position.getValue(), configs.size())), config);
                    break;
                }
            }
        }
        return configs;
    }

    /** Sets the names and descriptions of the front-end machine's host and port settings; build() keeps them. */
    public class Builder {
        private MultiLangEnumBridge ipName = mlIpName;
        private MultiLangEnumBridge ipDesc = mlIpDesc;
        private MultiLangEnumBridge portName = mlPortName;
        private MultiLangEnumBridge portDesc = mlPortDesc;

        public Builder ipName(MultiLangEnumBridge ipName) {
            this.ipName = ipName;
            return this;
        }

        public Builder ipDesc(MultiLangEnumBridge ipDesc) {
            this.ipDesc = ipDesc;
            return this;
        }

        public Builder ipDesc(String ipDesc) {
            return ipDesc(new MultiLangEnumBridge(ipDesc, "", ""));
        }

        public Builder portName(MultiLangEnumBridge portName) {
            this.portName = portName;
            return this;
        }

        public Builder portDesc(MultiLangEnumBridge portDesc) {
            this.portDesc = portDesc;
            return this;
        }

        public void build() {
            mlIpName = ipName;
            mlIpDesc = ipDesc;
            mlPortName = portName;
            mlPortDesc = portDesc;
        }
    }
}
