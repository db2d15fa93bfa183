/*
 * Builds paged account-detail queries for the bank and turns each reply page into DetailInfo
 * records. pack writes a QueryDtl request for one account and date range, then reads and advances
 * the page counter kept by the base class, so successive calls ask for pages 1, 2, 3 and so on.
 * parse checks two layers of errors and keeps only entries for the queried account. It also sets
 * the last-page flag from the reply's nextFlag, and the base class keeps that flag with the page
 * counter.
 */
package kd.ebg.aqap.banks.tfyh.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tfyh.dc.services.Packer;
import kd.ebg.aqap.banks.tfyh.dc.services.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 支持分页的明细查询。因为需要设置终止分页，这里继承了 AbstractDetailImpl 类
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    //1、定义分页需要覆盖 isSupportPage 为 true


    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        //2、需要按账号查询
        String accNo = bankDetailRequest.getAcnt().getAccNo();
        // Each call gets a fresh sequence number, so each page request carries its own serial.
        Element request = Packer.buildTranHead("QueryDtl", Sequence.genSequence());
        //2.1、对报文体的处理
        Element body = JDomUtils.getChildElement(request, "body");
        Element entity = JDomUtils.addChild(body, "entity");
        // 需要区分当前和历史明细查询
        String curSign = bankDetailRequest.getStartDate().isBefore(LocalDate.now()) ? "1" : "0";
        JDomUtils.addChild(entity, "curSign", curSign);
        JDomUtils.addChild(entity, "accountCode", accNo);
        JDomUtils.addChild(entity, "startDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(entity, "endDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // Each page asks for 50 records.
        JDomUtils.addChild(entity, "pageCount", "50");

        //3、定义取第几页，getCurrentPage 为 "0" 时从第1页开始。
        String currentPage = getCurrentPage();
        int current;
        // The counter reads "0" before any page has been requested; after that it holds the number
        // stored by the previous call.
        if (currentPage.equals("0")) {
            current = 1;
        } else {
            current = Integer.parseInt(currentPage);
        }
        // The next page number is stored before the request goes out: the first call sends pageNo
        // 1 and stores 2, and the next call sends 2 and stores 3.
        setCurrentPage(current + 1);
        JDomUtils.addChild(entity, "pageNo", current + "");
        return JDomUtils.root2String(request, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String bankResponse) {
        //4、默认认为已经到了最后一页。
        setLastPage(true);
        BankAcnt acnt = bankDetailRequest.getAcnt();
        String charset = RequestContextUtils.getCharset();
        Element responseElement = JDomUtils.string2Root(bankResponse, charset);

        //1、银行公共响应解析
        BankResponse bankOut = Parser.parser(responseElement);
        // A non-empty header response code from Parser fails the whole call, whatever the body's
        // retCode says.
        if (!StringUtils.isEmpty(bankOut.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_1", "ebg-aqap-banks-tfyh-dc"), bankOut.getResponseMessage()));
        }

        Element bodyElement = responseElement.getChild("body");

        Element entityElement = JDomUtils.getChildElement(bodyElement, "entity");
        String retCode = JDomUtils.getChildText(entityElement, "retCode");
        // Only retCode "1" counts as a body-level failure; any other value, including none, goes
        // on to read the entries.
        if ("1".equals(retCode)) {
            String retMsg = JDomUtils.getChildText(entityElement, "retMsg");
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_1", "ebg-aqap-banks-tfyh-dc"), retMsg));
        }

        //2、银行报文解析
        List<Element> entityListEls = bodyElement.getChildren("list");
        // The list can stay empty when the page holds no entries for this account.
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        DetailInfo detailInfo;
        for (int i = 0; i < entityListEls.size(); i++) {
            Element entity = entityListEls.get(i);
            // Entries whose trimmed accountCode differs from the requested account are skipped
            // without error.
            if (acnt.getAccNo().equals(entity.getChildTextTrim("accountCode"))) {
                detailInfo = new DetailInfo();
                // The currency comes from the request, not from the reply.
                detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
                detailInfo.setOppAccNo(JDomUtils.getChildText(entity, "otherAccount"));
                detailInfo.setOppAccName(JDomUtils.getChildText(entity, "otherName"));
                detailInfo.setOppBankName(JDomUtils.getChildText(entity, "otherDeposit"));
                detailInfo.setAccName(JDomUtils.getChildText(entity, "accountName"));
                detailInfo.setAccNo(JDomUtils.getChildText(entity, "accountCode"));
                String transferTime = JDomUtils.getChildText(entity, "tradeTime");
                LocalDateTime transTime;
                try {
                    // A time with one fractional-second digit is tried first, then whole seconds;
                    // a value matching neither makes the second parse throw and aborts the page.
                    transTime = LocalDateTime.parse(
                            transferTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S"));
                } catch (Exception ignore) {
                    transTime = LocalDateTime.parse(
                            transferTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                }
                detailInfo.setTransTime(transTime);
                detailInfo.setTransDate(transTime.toLocalDate());
                // tradeMoney is used untrimmed, while remainMoney below is trimmed before
                // conversion.
                BigDecimal amount = new BigDecimal(JDomUtils.getChildText(entity, "tradeMoney").toString());
                String type = JDomUtils.getChildText(entity, "tradeSign");
                // tradeSign "1" fills debit and zeroes credit, and "0" does the reverse; any other
                // sign leaves both amounts unset.
                if (type.equalsIgnoreCase("1")) {
                    detailInfo.setDebitAmount(amount);
                    detailInfo.setCreditAmount(new BigDecimal(0));
                } else if (type.equalsIgnoreCase("0")) {
                    detailInfo.setDebitAmount(new BigDecimal(0));
                    detailInfo.setCreditAmount(amount);
                }
                detailInfo.setExplanation(JDomUtils.getChildText(entity, "tradeSummary"));

                detailInfo.setBalance(new BigDecimal(JDomUtils.getChildTextTrim(entity, "remainMoney")));

                //json<k,v> 结构化字段
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(entity);
                detailInfo.setJsonMap(jsonStr);

                // detailCode becomes the bank-side detail number for this record.
                detailInfo.setBankDetailNo(entity.getChildTextTrim("detailCode"));
                detailInfos.add(detailInfo);
            }
        }
        //5、设置是否多页。
        String nextFlag = JDomUtils.getChildText(entityElement, "nextFlag");
        // Only an explicit "0", ignoring case, means more pages remain; an empty or other value
        // keeps the last-page flag set at the start of parse.
        if (!StringUtils.isEmpty(nextFlag)) {
            if ("0".equalsIgnoreCase(nextFlag)) {
                //还有下一页
                setLastPage(false);
            }
        }
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    //6、定义支持分页。
    @Override
    public boolean isSupportPage() {
        return true;
    }
}
