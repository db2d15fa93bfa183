/*
 * Holds the shared protocol values for this bank: a transaction code for each service, the XML
 * element names of the request envelope, date and time patterns, and fixed message flags. Packer
 * and the service classes read these, so changing a value alters every message built from it.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services;

public interface Constants {

    /**
     * Business success code. The services compare response codes against the literal 0_0000, not
     * against this value directly.
     */
    String BIZ_SUCCESS = "0000";
    String ENCODING = "GBK";

    /**
     * 查询余额
     */
    String CODE_QueryBalance = "03020101A0008";
    /**
     * 账户明细变动查询,实时交易码
     */
    String CODE_QueryDetail = "03020101A0007";


    /**
     * 转账-本行
     */
    String CODE_Payment_SAMEBANK = "03020104B0210";
    /**
     * 转账-他行
     */
    String CODE_Payment_OTHERBANK = "03020104B0211";


    /**
     * 处理状态查询，实时交易码
     */
    String CODE_PaymentState = "03020104A0239";

    /**
     * 处理状态查询，批量, 状态
     */
    String CODE_Batch_PaymentState="200202";

    /**
     * 发放工资
     */
    String CODE_Salary="300002";


    /**
     * 发放工资-明细
     */
    String CODE_SalaryDetail="200201";

    /**
     * 内部机构编号
     */
    String ORG_CODE = "90000";
    /**
     * CMS客户编号
     */
    String CMS_CORP_NO = "10000546";


    /**
     * Element names of the envelope: the root is ap, with head and body beneath it, and dto wraps
     * each record in a response body.
     */
    String XML_ap = "ap";
    String XML_head= "head";
    String XML_body = "body";
    String DTO = "dto";

    String XML_tr_code = "tr_code" ;
    String XML_cms_corp_no = "cms_corp_no"  ;
    String XML_user_no  = "user_no" ;
    String XML_org_code = "org_code" ;
    String XML_serial_no = "serial_no"     ;
    String XML_req_no = "req_no";
    String XML_tr_acdt = "tr_acdt" ;    // 20080808
    String XML_tr_time = "tr_time";     // 135900
    String XML_channel = "channel";     //5
    String XML_sign = "sign";
    String XML_file_flag = "file_flag";
    String XML_reserved = "reserved" ;


    String XML_session_id = "session_id" ;
    String XML_local_ip = "local_ip" ;
    String XML_mac_addr = "mac_addr" ;
    String XML_internet_ip = "internet_ip" ;
    String XML_record_num = "record_num" ;
    String XML_field_num = "field_num" ;
    String XML_serial_record = "serial_record" ;
    String XML_file_name = "file_name";

    /**
     * Joining the reqDate and reqTime patterns gives reqDateTime, which DetailImpl uses to parse a
     * date string followed by a time string.
     */
    String Format_reqDate = "yyyyMMdd";
    String Format_reqTime = "HHmmss";
    String Format_reqDateTime = "yyyyMMddHHmmss";

    String MSG_IsEncrypt = "0"; //0--不加密   1--加密
    String MSG_Reserved = "0";

    String separator="|";
}
