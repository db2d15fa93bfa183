/*
 * Reads values out of bank responses. parseHeader copies the code and message from a head element
 * into a BankResponse, using a private helper that writes an element as one line of XML. parseMFS
 * splits a "|"-delimited string into a table of records by fields.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class GLBParser {

	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GLBParser.class);


	public static BankResponse parseHeader(Element head) {
	    BankResponse rsp=new BankResponse();
	    String retCode = head.getChildTextTrim("ret_code");
	    String retMsg ="";
		Element RetMsgElement = head.getChild("ret_info");
		String retmsg =head.getChildTextTrim("ret_info");
		// ret_info is only processed when its trimmed text is non-empty; otherwise the message
		// part stays "".
		if(retmsg!=null&&!"".equals(retmsg)){
		    
		    //将原始的ret_info元素转成字符串，再截取标签之间的内容
	         String retMessage  = e2StrPlain(RetMsgElement,"GBK");
	         int start = retMessage.indexOf("<ret_info>");
	         int end = retMessage.indexOf("</ret_info>",start);
	         // Taking everything between the serialized tags keeps any nested markup, e.g.
	         // <ret_info>ok</ret_info> yields "ok".
	         retMsg = retMessage.substring(start+"<ret_info>".length(),end);
		 }
	     rsp.setResponseCode(retCode);
	     rsp.setResponseMessage(StringUtils.catWithSpace(new String[] {retCode, retMsg}));
		 return rsp;
	}
	
	
	/**
     * 生成单行字符串（xml）
     * 得到xml格式字符串,含标签
     *
     * @param encoding 编码
     */
    private static String e2StrPlain(Element element, String encoding ) {
	    XMLOutputter outputter = new XMLOutputter();
	    Format newFormat = Format.getPrettyFormat();
		newFormat.setEncoding(encoding);
		// Expanding empty elements guarantees a closing </ret_info> tag, which the indexOf search
		// in parseHeader depends on.
		newFormat.setExpandEmptyElements(true);
		newFormat.setIndent("");
		newFormat.setLineSeparator("");
		outputter.setFormat(newFormat);
	    return outputter.outputString(element).trim();
  
	}
    
    // 按"|"拆分，跳过前fieldNum个字段后按记录、字段填入二维数组
    public static String[][] parseMFS(String serial_record, int recordNum, int fieldNum) {
    	String[] allrecord = StringUtils.split(serial_record, "|");
    	String[][] r2 = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
            	// With fieldNum 3, record 0 reads split indexes 3 to 5, so the input needs at
            	// least (recordNum+1)*fieldNum fields.
            	r2[i][j]= allrecord[(i+1)*fieldNum+j];
            }
        }
        return r2;
    }
}
