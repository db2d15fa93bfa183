/*
 * Generates detail sequence IDs as "OPS", then the local time formatted yyyyMMddHHmmss, then "KD",
 * giving 19 characters. The developer, business code and description getters return null.
 */
package kd.ebg.aqap.banks.bxw.opa.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;

public class BXW_SeqId_Creator implements IBankDetailSeqIDCreator {

    @Override
    public String getBankDetailSeqID() {
        String curTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return "OPS" + curTime + "KD";
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
