/*
 * Tracks paging for the detail query, where the page tag is a record offset held as text. The
 * first tag is "0", and each next tag adds the response head's RecordCount to the current offset.
 * isLastPage decides by comparing the caller-set curentNum with the head's RecordTotal. The caller
 * must set curentNum to the number of records collected so far before calling isLastPage, because
 * this class never updates it.
 */
package kd.ebg.aqap.banks.cbhb.dc.services.detail;

import java.util.List;

import kd.ebg.aqap.banks.cbhb.dc.services.Parser;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailPage
{
    /**
     * Records collected so far across all pages, set only through setCurentNum.
     */
    private int curentNum = 0;

    public int getCurentNum()
    {
        return curentNum;
    }

    public void setCurentNum(int curentNum)
    {
        this.curentNum = curentNum;
    }

    /**
     * 得到下一页的查询标示，从银行返回的xml中获取
     *
     * @return 下一页的查询标示
     */
    public String getNextPageTag(String rspStr, String pageTag) throws EBServiceException
    {
        //pageTag就是查询的起始位置
        int page = Integer.parseInt(pageTag);

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element tota = root.getChild("head");
        String recordCount = tota.getChildText("RecordCount");
        int num = 0;
        if (!StringUtils.isEmpty(recordCount))
        {
            // A non-numeric RecordCount makes Integer.parseInt throw NumberFormatException; an
            // empty or missing one leaves num at 0.
            num = Integer.parseInt(recordCount);
        }
        // Example: offset "0" with RecordCount 20 gives "20", and a following page with
        // RecordCount 20 gives "40"; a count of 0 repeats the same tag.
        int nextPage = page + num;

        return nextPage + "";
    }

    /**
     * 得到第一页的查询标示
     *
     * @return 第一页的查询标示
     */
    public String getFirstPageTag() throws EBServiceException
    {
        //返回起始位置为0
        return "0";
    }


    /**
     * 判断是否是最后一页
     *
     * @return boolean 是否是最后一页
     */
    public boolean isLastPage(String rspStr, String pageTag) throws EBServiceException
    {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Parser.parseHeader(root);
        Element body = root.getChild("body");
        Element transList = body.getChild("TransList");
        // A missing TransList or a list with no Record elements ends paging, even if RecordTotal
        // would report more records.
        if (null == transList)
        {
            return true;
        }
        List<Element> records = transList.getChildren("Record");
        if (null == records || records.size() < 1)
        {
            return true;
        }
        Element tota = root.getChild("head");
        String total = tota.getChildText("RecordTotal");
        if (!StringUtils.isEmpty(total))
        {
            //得到总的记录数
            int totalNum = Integer.parseInt(total);
            // Example: RecordTotal 45 with 40 collected returns false and another page is
            // requested; with 45 collected it returns true. An empty RecordTotal also counts as
            // the last page.
            if (getCurentNum() < totalNum)
            {
                return false;
            } else
            {
                return true;
            }

        } else
        {
            return true;
        }

    }
}
