/*
 * Builds the skeleton of a request message: a Message root with a Head that holds the transaction
 * code, the current timestamp and an optional journal number, and a Body containing List/Map.
 * Callers add their own fields to the returned root.
 */
package kd.ebg.aqap.banks.szns.dc.services.payment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.utils.string.StringUtils;
import kd.sdk.ebg.trd.exception.SDKException;
import kd.sdk.ebg.trd.jdom.SDKElement;
import kd.sdk.ebg.trd.jdom.SDKElementUtil;

public class Packer {

    public static SDKElement buildHead(String trsCode, String jnlNo) throws SDKException {

        SDKElement root = new SDKElement("Message");

        SDKElement head = SDKElementUtil.addChild(root, "Head");
        SDKElementUtil.addChild(head, "TrsCode", trsCode);
        // The timestamp uses local server time in the form 2024-01-31 13:05:09.
        SDKElementUtil.addChild(head, "ERPTrsTimestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // When jnlNo is null or empty, the ERPJnlNo element is left out entirely.
        if( !StringUtils.isEmpty(jnlNo)){
            SDKElementUtil.addChild(head, "ERPJnlNo", jnlNo);
        }
        // The Body/List/Map chain is always created, even when a caller adds its fields directly
        // under Body.
        SDKElement body = SDKElementUtil.addChild(root, "Body");
        SDKElement list = SDKElementUtil.addChild(body, "List");
        SDKElementUtil.addChild(list, "Map");
        return root;
    }


}
