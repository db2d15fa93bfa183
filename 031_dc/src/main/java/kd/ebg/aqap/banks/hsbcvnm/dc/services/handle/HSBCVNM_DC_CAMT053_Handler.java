/*
 * CAMT handler that gives the balance and detail business codes and chooses by file name which
 * SFTP files to process. CAMT.052 files are treated as the current day's.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc.services.handle;

import java.io.File;

import kd.ebg.aqap.proxy.oversea.AbstractCodelessCAMTHandler;

public class HSBCVNM_DC_CAMT053_Handler extends AbstractCodelessCAMTHandler {

    @Override
    protected String getBalanceBizCode() {
        return "HSBCVNM_DC_BALANCE";
    }

    @Override
    protected String getDetailBizCode() {
        return "HSBCVNM_DC_DETAIL";
    }

    /**
     * 是否是当天的文件的判断逻辑
     */
    @Override
    protected boolean isTodayFile(File file) {
        String fileName = file.getName();
        // Matching is a case-sensitive substring test, so a name such as "Camt052" is not counted
        // as today's file.
        return (fileName.contains("camt052") || fileName.contains("CAMT052"));

    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        return fileName.contains("camt053") || fileName.contains("CAMT053") || fileName.contains("camt052") || fileName.contains("CAMT052");
    }
}
