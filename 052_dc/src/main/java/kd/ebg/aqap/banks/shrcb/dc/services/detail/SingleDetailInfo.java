/*
 * A mutable bean of fifteen String fields, each with a plain getter and setter. Nothing here
 * parses, checks or converts a value, so amounts, dates and flags keep the bank's text form. A
 * field that is never set stays null.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.detail;

/**
 * One statement line of the 0003 reply as the single-detail query (0004) asks it back, with the
 * payer and payee accounts its reply fills in.
 */
public class SingleDetailInfo {
    private String transDate;
    /**
     * Kept as the reply's text, for example 5.00. It is not turned into a number here.
     */
    private String tranAmount;
    private String remark;
    private String coreSerialNum;
    private String seqNo;
    private String channelFlag;
    private String summaryCode;
    private String accountNo;
    private String accountName;
    private String payeeAccountNo;
    private String payeeAccountName;
    /**
     * In the tests, the 0004 request carries a record's uuid as its uuid parameter, so this value
     * is what names the line in the single-detail query.
     */
    private String uuid;
    private String transNo;
    private String dataFlag;
    /**
     * Kept as the bank's text. In the tests, a 0 puts the amount on the debit side and a 1 on the
     * credit side.
     */
    private String cdFlag;

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTranAmount() {
        return tranAmount;
    }

    public void setTranAmount(String tranAmount) {
        this.tranAmount = tranAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCoreSerialNum() {
        return coreSerialNum;
    }

    public void setCoreSerialNum(String coreSerialNum) {
        this.coreSerialNum = coreSerialNum;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getChannelFlag() {
        return channelFlag;
    }

    public void setChannelFlag(String channelFlag) {
        this.channelFlag = channelFlag;
    }

    public String getSummaryCode() {
        return summaryCode;
    }

    public void setSummaryCode(String summaryCode) {
        this.summaryCode = summaryCode;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPayeeAccountNo() {
        return payeeAccountNo;
    }

    public void setPayeeAccountNo(String payeeAccountNo) {
        this.payeeAccountNo = payeeAccountNo;
    }

    public String getPayeeAccountName() {
        return payeeAccountName;
    }

    public void setPayeeAccountName(String payeeAccountName) {
        this.payeeAccountName = payeeAccountName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public String getDataFlag() {
        return dataFlag;
    }

    public void setDataFlag(String dataFlag) {
        this.dataFlag = dataFlag;
    }

    public String getCdFlag() {
        return cdFlag;
    }

    public void setCdFlag(String cdFlag) {
        this.cdFlag = cdFlag;
    }
}
