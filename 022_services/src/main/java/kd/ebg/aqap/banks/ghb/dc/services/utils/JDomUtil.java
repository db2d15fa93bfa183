/*
 * Tells whether a parent element has a direct child of the given name.
 */
package kd.ebg.aqap.banks.ghb.dc.services.utils;

import org.jdom2.Element;

public class JDomUtil {

    /**
     * 子节点是否存在
     */
    public static boolean checkDomExist(Element parent, String name) {
        return parent.getChild(name) != null;
    }
}
