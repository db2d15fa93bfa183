/*
 * Queries the current balance of one account. pack and parse delegate to public methods. The pack
 * side builds a header carrying business code 200108 and a fresh sequence, builds the balance body
 * from the request, and merges the two into request text. The parse side reads the response and
 * runs the success check before touching the body. It then rejects a reply whose account differs
 * from the requested one and returns exactly one BalanceInfo.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.RequestPacker;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
  private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);
  @Override
  public String pack(BankBalanceRequest bankBalanceRequest) {
    return packNormalTodayBalance(bankBalanceRequest);
  }

  @Override
  public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String res) {
    return parseNormalTodayBalance(bankBalanceRequest, res);
  }

  @Override
  public String getDeveloper() {
    return null;
  }

  @Override
  public String getBizCode() {
    // Same code that packNormalTodayBalance puts into the request header.
    return "200108";
  }

  @Override
  public String getBizDesc() {
    return ResManager.loadKDString("账户余额","TodayBalanceImpl_4","ebg-aqap-banks-lzccb-dc",new Object[0]);
  }

  public String packNormalTodayBalance(BankBalanceRequest request) throws EBServiceException {
    //1.组装头报文
    Element head = RequestPacker.getHeadPackerData("200108", "0", Sequence.genSequence());

    //2.组装请求报文
    Element body = RequestPacker.getBalanceRequestBody(request);

    //3.企业银行报文合并
    String requestStr = RequestPacker.getRequest(head, body);

    return requestStr;
  }

  public EBBankBalanceResponse parseNormalTodayBalance(BankBalanceRequest request, String response) throws EBServiceException {

    Element element = CommonUtil.getResponseElement(response);

    //2.验证银行返回信息是否成功
    CommonUtil.resSuccessCheck(element);

    //3.解析并输出
    Element body = element.getChild("body");

    //判断请求报文中的账号和银行返回的账号是否一样

    if (!body.getChildText("acno").equalsIgnoreCase(request.getAcnt().getAccNo())) {
      logger.error("本次余额查询异常，请求查询的账户号【" + request.getAcnt().getAccNo() + "】与返回的账户号【" + body.getChildText("acno") + "】不一致");

      throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额查询接口请求账户号和返回的账户不一致。","TodayBalanceImpl_5","ebg-aqap-banks-lzccb-dc",new Object[0]));
    }

    EBBankBalanceResponse balanceRsp = new EBBankBalanceResponse();
    BalanceInfo balanceInfo = new BalanceInfo();
    String balance = body.getChildText("balance");
    String useBalance  = body.getChildText("use_balance");
    String curCode = body.getChildText("cur_code");
    balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance,false));
    balanceInfo.setAvailableBalance(BigDecimalHelper.str2BigDecimalForBalance(useBalance,true));
    // Falls back to the request's currency when cur_code is empty; for example, an empty cur_code
    // with a request currency of CNY yields CNY.
    balanceInfo.setBankCurrency(StringUtils.isEmpty(curCode) ?   request.getBankCurrency()  : curCode);
    // The timestamp is the local time at parse, not a time taken from the response.
    balanceInfo.setBalanceDateTime(LocalDateTime.now());
    BankAcnt bankAcnt = new BankAcnt();
    // The account number comes from the request, which was just checked to match the returned
    // account, ignoring case.
    String accNo = request.getAcnt().getAccNo();
    bankAcnt.setAccNo(accNo);
    balanceInfo.setBankAcnt(bankAcnt);
    // The list always holds exactly one entry, for the single account queried.
    ArrayList<BalanceInfo> balanceInfos = new ArrayList<>();
    balanceInfos.add(balanceInfo);
    balanceRsp.setBalances(balanceInfos);
    return balanceRsp;
  }

}
