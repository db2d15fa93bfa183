/*
 * Treats page tags as decimal page numbers. The first tag is "1" and each next tag is the previous
 * one plus one. isLastPage reads body.totalRecord from the reply and compares the current tag with
 * the number of 10-row pages.
 */
package kd.ebg.aqap.banks.xib.dc.service.detail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.ebg.egf.common.exception.EBBaseException;
import kd.ebg.egf.common.exception.EBServiceException;

public class DetailPage {

    public String getFirstPageTag() throws EBBaseException {
        return "1";
    }

    public String getNextPageTag(String retMsgDecoded, String lastPageTag) throws EBServiceException {
        return (Integer.parseInt(lastPageTag) + 1) + "";
    }

    public boolean isLastPage(String retMsgDecoded, String currentPageTag) throws EBServiceException {
        JsonParser jsonParser = new JsonParser(); //创建JSON解析器
        //创建JsonObject对象
        JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();

        JsonObject body = jsonObject.get("body").getAsJsonObject();
        int totalRecord = body.get("totalRecord").getAsInt();
        // The page count rounds up: 25 records give 2, and since 25 exceeds 20, the count becomes
        // 3, so page 3 is the last. Zero records give 0 pages, so every page counts as last.
        int pageCount = totalRecord / 10;
        if (totalRecord > pageCount * 10) {
            pageCount++;
        }
        if (Integer.parseInt(currentPageTag) < pageCount) {
            return false;
        }
        return true;
    }
}
