/*
 * Builds the balance query XML for one account. A header from GYB_Packer carries the transaction
 * code and a generated sequence, followed by RequestBody/RespondRecord/AcctNo. The account's
 * configured type selects which transaction code goes in the header, and the tree is returned as a
 * single unindented string.
 */
package kd.ebg.aqap.banks.gyb.dc.balance;

import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

class TodayBalancePacker {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalancePacker.class);
    /**
     * TRANCODE is also what BalanceImpl reports as its biz code.
     */
    public static final String TRANCODE = "B2eQueryBalance4UTF8";
    public static final String FIXED_TRANCODE = "B2eQueryFixBalance4UTF8";

    /**
     * 打包余额请求数据
     * <?xml version="1.0" encoding="UTF-8"?>
     * <transaction>
     *   <header/>
     *   <RequestBody>
     *     <RespondRecord>
     *       <AcctNo>账号</AcctNo>
     *     </RespondRecord>
     *   </RequestBody>
     * </transaction>
     */
    public String packTodayBalance(BankBalanceRequest rqst) {
        String accNo = rqst.getAcnt().getAccNo();
        Element ebank_root = new Element("transaction");

        // Case-insensitive match on "fixed", the stored value of BankBusinessConfig's account-type
        // option. For example, a type of "FIXED" sends B2eQueryFixBalance4UTF8, while "normal",
        // any other type or null sends B2eQueryBalance4UTF8.
        if ("fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo))) {
            JDomUtils.addChild(ebank_root, GYB_Packer.buildHead(FIXED_TRANCODE, Sequence.gen18Sequence()));
            logger.info(String.format("贵阳银行定期余额查询，交易码：%s ,账号：%s,账号属性：%s",
                    FIXED_TRANCODE, accNo, BankAcntPropertyConfig.getAccType(accNo)));
        } else {
            JDomUtils.addChild(ebank_root, GYB_Packer.buildHead(TRANCODE, Sequence.gen18Sequence()));
            logger.info(String.format("贵阳银行活期余额查询，交易码：%s ,账号：%s,账号属性：%s",
                    TRANCODE, accNo, BankAcntPropertyConfig.getAccType(accNo)));
        }

        // Nests AcctNo under RespondRecord inside RequestBody, following the sample in the method
        // comment.
        Element RequestBody = new Element("RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RespondRecord");
        JDomUtils.addChild(body, "AcctNo", accNo);
        JDomUtils.addChild(ebank_root, RequestBody);

        String encoding = RequestContextUtils.getCharset();

        JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);

        // Serializes with no indentation or line separators, using the charset from the request
        // context.
        return JDomUtils.root2StringNoIndentLineNoSeparator(ebank_root, RequestContextUtils.getCharset());
    }
}
