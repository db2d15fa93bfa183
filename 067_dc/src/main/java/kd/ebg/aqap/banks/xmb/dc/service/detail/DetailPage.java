/*
 * Paging helpers for the detail query. Positions are row offsets that start at "0" and grow by 15,
 * matching the page size DetailImpl requests. isLastPage decides from the reply's total row count
 * whether another request is needed.
 */
package kd.ebg.aqap.banks.xmb.dc.service.detail;

import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class DetailPage {


    public static String getFirstPageTag() throws EBServiceException {
        return "0";
    }


    public static String getNextPageTag(String pageTag) throws EBServiceException {
        // For example, "30" becomes "45". A non-numeric tag throws NumberFormatException.
        return String.valueOf(Integer.parseInt(pageTag) + Integer.parseInt("15"));
    }


    public static boolean isLastPage(String rspStr, String pageTag) throws EBServiceException {

        //先检查报文头信息
        BankResponse response = Parser.parserMsgHead(rspStr);
        //没有流水的时候
        if ("EBCBE005".equalsIgnoreCase(response.getResponseCode()) || "EBLN5001".equalsIgnoreCase(response.getResponseCode())
                || "EBLN9999".equalsIgnoreCase(response.getResponseCode())) {
            // These codes end paging before any XML is read.
            return true;
        }

        Element root = Parser.getXmlRoot(rspStr);
        if (root == null) {
            // A reply with no XML root also ends paging.
            return true;
        }
        Element opReq = root.getChild("opRep");
        Element opResult = opReq.getChild("opResult");
        String totalNum = opResult.getChildText("turnPageTotalNum");
        //是否有下一页
        if (!StringUtils.isEmpty(totalNum) && Integer.parseInt(totalNum) > Integer.parseInt(pageTag)) {
            return false;
        } else {
            return true;
        }
    }
}
