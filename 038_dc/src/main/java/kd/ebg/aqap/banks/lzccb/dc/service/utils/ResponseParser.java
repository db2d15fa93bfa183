/*
 * Extracts business data from bank responses. resContentHandle gets the raw text either inline
 * from the response body or by downloading the file the body names, and parseContent cuts that
 * pipe-separated text into a table of fixed-width records.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.utils;

import kd.ebg.aqap.banks.lzccb.dc.service.proxy.FileDownLoad;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class ResponseParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseParser.class);

    //拆分content，跳过首行字段名
    public static String[][] parseContent(String content, int recordNum, int fieldNum){

        String[] allrecord;

        allrecord = StringUtils.split(content, "|");
        String[][] r2 = new String[recordNum][fieldNum];

        for (int i=0;i<recordNum;i++) {
            // Tokens are taken purely by position, and the first fieldNum tokens are skipped as
            // the header. For example, with fieldNum 3, record 0 reads tokens 3 to 5 and record 1
            // reads tokens 6 to 8.
            int record_ctn = (i + 1) * fieldNum;
            for (int j = 0; j < fieldNum; j++) {
                r2[i][j] = allrecord[record_ctn + j];
            }
        }
        return r2;
    }
    /**
     * 按file_flag取业务数据：0取报文中的serial_record，1下载文件取内容。
     */
    public static String resContentHandle(Element body, String fileFlag) {

        String content="";
        // Any flag other than 0 or 1 is only logged, and the empty string is returned. JDOM's
        // getChildTextTrim returns null when the named child is absent.
        if ("0".equals(fileFlag)){
            logger.info("===返回的是报文===");
            content = body.getChildTextTrim("serial_record");//返回的业务数据
        }else if ("1".equals(fileFlag)){
            logger.info("===返回的是文件===");
            String fileName = body.getChildTextTrim("file_name");//文件名
            FileDownLoad fileDownLoad = new FileDownLoad();
            content = fileDownLoad.doBiz(fileName);
        }else {
            logger.info("===返回fileFlag码值有误==="+fileFlag);
        }
        return content;
    }
}
