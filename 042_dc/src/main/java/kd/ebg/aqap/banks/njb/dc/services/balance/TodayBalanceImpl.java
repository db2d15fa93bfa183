/*
 * Fetches the current balance of one account through the bank's XML interface. pack sends a head
 * with the business code that getBizCode returns and a body of account number and bank currency,
 * serialized in the request charset and wrapped by TCommon.createCommonMsg. parse unwraps the
 * reply with TCommon.parseRecvMsg and requires ret_code "0000" together with succ_flag "0". It
 * then checks that the returned account matches the requested one and yields a list holding
 * exactly one BalanceInfo; every other path throws.
 */
package kd.ebg.aqap.banks.njb.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public boolean match(BankBalanceRequest request) {
        // Accepts every request, so this implementation is picked regardless of account or
        // currency.
        return true;
    }

    /**
     * 1、请求接口报文要素填写，按银企直联接口报文规范
     * 2、通过JDOM工具类将Element转为String，注意String编码是用RequestContextUtils获取
     * 3、用TCommon工具类生成公共报文头和报文尾（总长度），生成一个完整的公共请求格式的报文
     *
     * @param bankBalanceRequest
     * @return
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        //创建报文根节点
        Element bank_root = new Element("ap");
        //添加报文头head节点
        Element head = GLBPacker.getHeadPackerData("200108", "0");//这里一般是应答标识，0.请求，1.应答
        Element body = getBalanceRequestBody(bankBalanceRequest);
        JDomUtils.addChild(bank_root, head);
        JDomUtils.addChild(bank_root, body);

        String encoding = RequestContextUtils.getCharset();
        String rqstStr = JDomUtils.root2StringWithoutXMLDeclaration(bank_root, encoding);
        String message = TCommon.createCommonMsg(rqstStr);
        return message;
    }

    /**
     * Unlike the history query, the body carries no date field.
     */
    private Element getBalanceRequestBody(BankBalanceRequest request) throws EBServiceException {
        Element body = new Element("body");
        //查询账号
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        //币种
        JDomUtils.addChild(body, "cur_code", request.getHeader().getBankCurrency());
        return body;
    }


    /**
     * 1、响应报文格式解析，是否填充余额
     * 2、获取银行币种
     * 3、如果有设置账号规则，请根据接口返回而不是直接把请求的时候该账号的规则设置到该实体里面
     *
     * @param bankBalanceRequest
     * @param resp
     * @return
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String resp) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(TCommon.parseRecvMsg(resp), encoding);
        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        Element head = root.getChild("head");
        String retCode = head.getChildText("ret_code");
        String succFlag = head.getChildText("succ_flag");
        // Both head values must match at once; on failure, ret_info and ext_info from the head go
        // into the localized message alongside the return code.
        if (!("0000".equalsIgnoreCase(retCode)&&"0".equalsIgnoreCase(succFlag))) {
            String ret_info = head.getChildText("ret_info");
            String ext_info = head.getChildText("ext_info");
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s,附加异常信息:%3$s", "TodayBalanceImpl_8", "ebg-aqap-banks-njb-dc")
                    , retCode, ret_info, ext_info));
        } else {
            Element body = root.getChild("body");
            // The comparison ignores case, and a mismatch is raised as an error rather than
            // returning a balance for another account.
            if (body.getChildText("acno").equalsIgnoreCase(bankBalanceRequest.getAcnt().getAccNo())) {
                String balance = body.getChildText("balance");
                // balance goes through BigDecimalHelper.str2BigDecimalForBalance with the flag
                // false, while use_balance below is parsed directly.
                balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance,false));

                String use_balance = body.getChildText("use_balance");
                // An empty or missing use_balance leaves the available balance unset instead of
                // failing; non-numeric text throws NumberFormatException from the BigDecimal
                // constructor.
                if (StringUtils.isNotEmpty(use_balance))
                    balanceInfo.setAvailableBalance(new BigDecimal(use_balance));
                // Currency comes from the request header, not from the reply.
                balanceInfo.setBankCurrency(bankBalanceRequest.getHeader().getBankCurrency());
                // A new BankAcnt holding only the requested account number is attached, so no
                // other account attributes from the request are carried over.
                BankAcnt bankAcnt = new BankAcnt();
                // The timestamp is the local clock at parse time, since no time is read from the
                // reply.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                String accNo = bankBalanceRequest.getAcnt().getAccNo();
                bankAcnt.setAccNo(accNo);
                balanceInfo.setBankAcnt(bankAcnt);
                balances.add(balanceInfo);
            } else {
                String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，请求查询的账户号（%1$s）和返回结果的账户号（%2$s）不一致！", "TodayBalanceImpl_7", "ebg-aqap-banks-njb-dc")
                        , bankBalanceRequest.getAcnt().getAccNo(), body.getChildText("acno"));
                throw EBExceiptionUtil.serviceException(resMsg);
            }
        }
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public String getDeveloper() {
        return "lei luo";
    }

    @Override
    public String getBizCode() {
        return "200108";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("今日余额", "TodayBalanceImpl_6", "ebg-aqap-banks-njb-dc");
    }
}
