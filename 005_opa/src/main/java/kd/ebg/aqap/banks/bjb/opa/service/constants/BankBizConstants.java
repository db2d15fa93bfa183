/*
 * Names the operation codes used to tag requests, and each value equals its constant's name. The
 * balance query in this document uses CebankQueryBalanceOp, and the detail query uses
 * CebankDetailQueryByPageOp.
 */
package kd.ebg.aqap.banks.bjb.opa.service.constants;

public class BankBizConstants {

    /**
     * 扣款操作码
     */
    public static final String CebankPayWithNewPrecontractOp = "CebankPayWithNewPrecontractOp";
    /**
     * 查询操作码
     */
    public static final String CebankQryOrderOp = "CebankQryOrderOp";
    /**
     * 余额查询操作码
     */
    public static final String CebankQueryBalanceOp = "CebankQueryBalanceOp";
    /**
     * 明细查询操作码
     */
    public static final String CebankDetailQueryByPageOp = "CebankDetailQueryByPageOp";

}
