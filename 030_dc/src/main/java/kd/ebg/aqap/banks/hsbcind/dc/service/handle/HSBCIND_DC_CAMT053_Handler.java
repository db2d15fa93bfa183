/*
 * Decides which downloaded files the CAMT base handler reads and which count as today's: names
 * containing camt053 or camt052 are processed, and only camt052 ones are treated as today's. Both
 * business-code getters return null.
 */
package kd.ebg.aqap.banks.hsbcind.dc.service.handle;

import java.io.File;

import kd.ebg.aqap.proxy.oversea.AbstractCodelessCAMTHandler;

public class HSBCIND_DC_CAMT053_Handler extends AbstractCodelessCAMTHandler {

    @Override
    protected String getBalanceBizCode() {
        return null;
    }

    @Override
    protected String getDetailBizCode() {
        return null;
    }

    @Override
    protected boolean isTodayFile(File file) {
        String fileName = file.getName();
        return fileName.contains("camt052") || fileName.contains("CAMT052");
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // Matching is case-sensitive on two spellings, so stmt_CAMT053.xml passes while
        // stmt_Camt053.xml does not.
        return fileName.contains("camt053")||fileName.contains("CAMT053")||fileName.contains("camt052") || fileName.contains("CAMT052");
    }
}
