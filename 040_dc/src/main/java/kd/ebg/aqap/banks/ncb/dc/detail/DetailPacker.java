/*
 * Builds the detail-query XML request under business code 0003, with a new sequence value in the
 * head. The body receives the account number, currency, start and end dates as yyyyMMdd, and the
 * caller's record position as CurrentCount, kept in that order by a LinkedHashMap. The request is
 * serialized with the request context charset.
 */
package kd.ebg.aqap.banks.ncb.dc.detail;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.aqap.banks.ncb.dc.helper.Packer;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailPacker {
    public String packHisDetail(BankDetailRequest request, String currentPage) {
        Element root = Packer.buildHead("0003", Sequence.gen18Sequence());
        Element body = JDomUtils.getChildElement(root, "body");
        Map<String, String> parameterMap = new LinkedHashMap<>();
        String accNo = request.getAcnt().getAccNo();
        parameterMap.put("AcctNo", accNo);
        parameterMap.put("AcctCurr", request.getBankCurrency());
        parameterMap.put("StartDate", LocalDateUtil.formatDate(request.getStartDate(), "yyyyMMdd"));
        parameterMap.put("EndDate", LocalDateUtil.formatDate(request.getEndDate(), "yyyyMMdd"));
        // currentPage is the record position from DetailImpl: "1" on the first request, then 11,
        // 21 and so on.
        parameterMap.put("CurrentCount", currentPage);

        Packer.buildBody(body, parameterMap);
        String rqstStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return rqstStr;
    }
}
