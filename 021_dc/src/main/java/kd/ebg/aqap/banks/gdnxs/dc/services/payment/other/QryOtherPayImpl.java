package kd.ebg.aqap.banks.gdnxs.dc.services.payment.other;

import kd.ebg.aqap.banks.gdnxs.dc.services.payment.same.QrySamePayImpl;

/**
 * 跨行转账的结果查询：与行内转账同一交易（B2ETransResultQry）。
 */
public class QryOtherPayImpl extends QrySamePayImpl {
}
