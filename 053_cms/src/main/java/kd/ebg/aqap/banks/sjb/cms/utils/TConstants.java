/*
 * Holds the transaction codes, XML element names, date patterns and framing characters shared by
 * the packers and parsers; as interface fields all are public static final.
 */
package kd.ebg.aqap.banks.sjb.cms.utils;

public interface TConstants {

	String CODE_QueryBalance = "200108"; // 当日可用余额查询
	String CODE_QueryHisBalance = "200501"; // 历史余额查询
	String CODE_QueryDetail = "200110"; // 历史明细查询

	int FILE_PART_SIZE = 1024;  // 每次定长读取文件大小

	// 支付
	String CODE_Payment = "300001"; // 支付交易码
	String CODE_PaymentState = "200205"; // 支付结果查询的交易码
	String CODE_Transfer = "300216";

	// 代发工资相关交易码及参数
	String CODE_Salary = "300002";    //代发工资
	String CODE_SalaryDetail = "200201";    // 代发工资明细查询

	/* ****************** CMS common head XML内容 ******************** */
	String XML_ap = "ap";   // root
	String XML_head = "head";   // head
	String XML_body = "body";   // body

	String XML_tr_code = "tr_code";
	String XML_cms_corp_no = "cms_corp_no";
	String XML_user_no = "user_no";
	String XML_org_code = "org_code";
	String XML_serial_no = "serial_no";
	String XML_req_no = "req_no";
	String XML_tr_acdt = "tr_acdt";
	String XML_tr_time = "tr_time";
	String XML_channel = "channel";
	String XML_sign = "sign";
	String XML_file_flag = "file_flag";
	String XML_reserved = "reserved";

	/* ****************** CMS common response XML内容 ******************** */
	String XML_succ_flag = "succ_flag";
	String XML_ret_code = "ret_code";
	String XML_ret_info = "ret_info";
	String XML_ext_info = "ext_info";
	String XML_record_num = "record_num";
	String XML_field_num = "field_num";
	String XML_serial_record = "serial_record";
	String XML_file_name = "file_name";

	/* ****************** 字段格式化 ******************** */
	String Format_reqDate = "yyyyMMdd";
	String Format_reqTime = "HHmmss";
	String Format_reqDateTime = "yyyyMMddHHmmss";

	String Format_HisBalDate = "yy.MM.ddHHmmss"; // 历史余额查询中使用的日期时间格式

	/**
	 * These two flags are the two characters after the 10-character length head, and parseRecvMsg
	 * skips them along with it.
	 */
	String MSG_IsEncrypt = "0";
	String MSG_Reserved = "0";

	/**
	 * Ends every field of the salary upload file, and is the token that parseMFS splits on.
	 */
	String separator = "|";
}
