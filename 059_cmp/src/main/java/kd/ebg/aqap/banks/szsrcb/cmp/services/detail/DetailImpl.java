/*
 * Queries account transaction details for a date range: pack builds one request covering the whole
 * range, the framework sends it, recv unwraps the reply through Common, and parse turns each dto
 * record into a DetailInfo. Paging is declared unsupported, so one reply must carry the whole
 * range. A failure code or an unknown debit/credit flag aborts the whole parse with a service
 * exception, so no partial list is returned.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services.detail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Common;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Constants;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest rqst) {

        // The request sequence and charset are read from the current request context, as in the
        // balance query.
        BankAcnt acnt = rqst.getAcnt();
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();

        String tr_code = Constants.CODE_QueryDetail;

        Element ap = Packer.createCommonHead(tr_code,req_no,"0");
        Element body = ap.getChild(Constants.XML_body);

        JDomUtils.addChild(body,"acctNo",
                acnt.getAccNo());
        JDomUtils.addChild(body,"currency",
                rqst.getBankCurrency());

        JDomUtils.addChild(body,"startDate",LocalDateUtil.formatDate(rqst.getStartDate()));
        JDomUtils.addChild(body,"endDate",LocalDateUtil.formatDate(rqst.getEndDate()));

        // pager and start are sent empty and size is fixed at 9999, asking for up to 9999 records
        // in one reply. This matches isSupportPage returning false.
        JDomUtils.addChild(body,"pager", "");
        JDomUtils.addChild(body,"start", "");
        JDomUtils.addChild(body,"size", "9999");

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        // The XML is serialized without a declaration and then wrapped by Common.
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest rqst, String rspStr) {
        List<DetailInfo> detailsStruct = new ArrayList<DetailInfo>(16);
        Element ap = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        Element head = ap.getChild(Constants.XML_head);
        Element body = ap.getChild(Constants.XML_body);

        BankResponse response = Common.parseBankResponse(head);
        // Only the exact code 0_0000 is success. Otherwise the code and message go into the
        // exception.
        if (!"0_0000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询账户明细失败，原因：%1$s，%2$s。", "DetailImpl_0",
                            "ebg-aqap-banks-szsrcb-cmp", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage()));
        }

        Element array = body.getChild("array");
        // Records sit under body, then array, as repeated dto elements. An empty list yields an
        // empty response.
        List<Element> list = array.getChildren(Constants.DTO);

        if (list != null && list.size() > 0) {

            for (Element dto : list) {

                DetailInfo detailInfo = new DetailInfo();

                detailInfo.setCurrency(dto.getChildText("currency"));

                String acctNo = dto.getChildTextTrim("acctNo");
                String hostSerialNo=dto.getChildTextTrim("hostSerialNo");

                detailInfo.setAccNo(acctNo);
                // The account name comes from the request, not from the reply.
                detailInfo.setAccName(rqst.getAcnt().getAccName());
                detailInfo.setOppAccNo(dto.getChildText("oppAcctNo"));
                detailInfo.setOppAccName(dto.getChildText("oppAcctName"));
                detailInfo.setOppBankName(dto.getChildText("oppBankName"));
                String balance = dto.getChildText("balance");
                // balance is set only when present. amt, by contrast, is converted without a check
                // and must be numeric.
                if (!StringUtils.isEmpty(balance)) {
                    detailInfo.setBalance(new BigDecimal(balance));
                }

                String date = dto.getChildText("trDate");
                detailInfo.setTransDate(LocalDateUtil.parserDate(date));
                String time = dto.getChildText("trTime");
                // The date and time strings are joined and parsed with yyyyMMddHHmmss, so trDate
                // must be 8 digits and trTime 6. For example, an 8-digit date followed by 093015
                // yields 09:30:15 on that day.
                detailInfo.setTransTime(LocalDateTime.parse(date + time,
                        DateTimeFormatter.ofPattern(Constants.Format_reqDateTime)));

                String amt = dto.getChildText("amt");
                String drcrFlag = dto.getChildText("drcrFlag");

                // C puts amt in credit with zero debit, and D does the reverse. Any other flag,
                // including a missing one, throws.
                if ("C".equals(drcrFlag)) {
                    detailInfo.setCreditAmount(new BigDecimal(amt));
                    detailInfo.setDebitAmount(ParserUtils.ZERO);
                } else if ("D".equals(drcrFlag)) {
                    detailInfo.setCreditAmount(ParserUtils.ZERO);
                    detailInfo.setDebitAmount(new BigDecimal(amt));
                } else {
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("返回了未知的借贷标志：%s。", "DetailImpl_1",
                                    "ebg-aqap-banks-szsrcb-cmp", new Object[0]), drcrFlag));
                }

                detailInfo.setExplanation(dto.getChildText("summary"));

                // The whole dto element is handed to MatchRule to build the structured JSON kept
                // with the record.
                String jsonStr = MatchRule.getInstance()
                            .getDetailJsonWithStructuredData(dto);
                detailInfo.setJsonMap(jsonStr);

                // The host serial number serves as the bank detail number. Together with the
                // account and date, it forms the unique rule declared in the metadata.
                detailInfo.setBankDetailNo(hostSerialNo);

                detailsStruct.add(detailInfo);
            }
        }
        return new EBBankDetailResponse(detailsStruct);
    }


    @Override
    public boolean isSupportPage() {
        return false;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Only this service reports its transaction code as business code. The other describers
        // return null.
        return Constants.CODE_QueryDetail;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream) {
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}
