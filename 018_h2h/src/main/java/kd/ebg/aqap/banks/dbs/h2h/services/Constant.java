/*
 * String constants shared by the services: version ID, short name, comma separator and
 * credit/debit labels.
 */
package kd.ebg.aqap.banks.dbs.h2h.services;

public interface Constant {
    String BANK_VERSION_ID = "DBS_H2H";
    String BANK_SHORT_NAME = "DBS";

    String SPLIT = ",";

    String CREDIT = "CREDIT";
    String DEBIT = "DEBIT";
}
