/*
 * Decides whether a detail reply is the final page. It is final when Body has no List, the List is
 * empty, or the List holds fewer than 100 entries, the page size DetailImpl requests.
 */
package kd.ebg.aqap.banks.nhb.dc.services.detail;

import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 分页
 */
public class DetailPage {

    public boolean isLastPage(String rspStr) {

        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());

        Element body = root.getChild("Body");

        Element list = body.getChild("List");

        // 没有列表为空，已经拿到最后一页
        if (null == list) {
            return true;
        }

        List lstCount = list.getChildren();

        // 数量为空，拿到最后一页
        if (null == lstCount || lstCount.isEmpty()) {
            return true;
        }

        // Exactly 100 entries counts as not last, so one more request follows.
        return lstCount.size() < Integer.parseInt("100") ? true : false;
    }

}
