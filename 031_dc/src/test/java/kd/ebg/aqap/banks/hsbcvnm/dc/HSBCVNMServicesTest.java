/*
 * Runs the HSBCVNM_DC balance and detail services on CAMT statement files supplied as --- file
 * sections, with no message sent to the bank. camt builds a statement in the camt.053 namespace
 * for one VND account, with one Bal element per CODE=AMOUNT pair, so each test controls which
 * balance codes exist. File names here start with HSBCVN, and the letter case of camt in the name
 * decides whether a file is read and which balance counts.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of HSBCVNM_DC run the platform's way: balances come from the bank's CAMT
 * files, handed to the version's handler before the service runs; nothing is sent to the bank.
 */
class HSBCVNMServicesTest {

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("HSBCVNM_DC", service, Request.parse(request));
    }

    /** A CAMT file of that name for one account, with its balances as CODE=AMOUNT pairs. */
    private static String camt(String name, String accNo, String... balances) {
        StringBuilder bal = new StringBuilder();
        for (String b : balances) {
            // Splitting on = turns CLBD=48500000 into code CLBD and amount 48500000; all balances
            // are CRDT and share one date.
            String[] codeAmount = b.split("=");
            bal.append("<Bal><Tp><CdOrPrtry><Cd>").append(codeAmount[0]).append("</Cd></CdOrPrtry></Tp><Amt Ccy=\"VND\">")
                    .append(codeAmount[1]).append("</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>2026-11-30</Dt></Dt></Bal>");
        }
        return "--- file " + name + "\n<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\"><BkToCstmrStmt><Stmt>"
                + "<Acct><Id><Othr><Id>" + accNo + "</Id></Othr></Id><Ccy>VND</Ccy></Acct>" + bal
                + "</Stmt></BkToCstmrStmt></Document>\n";
    }

    @Test
    void balanceComesFromTheClosingBalancesOfAStatementFile() throws Exception {
        // From a camt053 file, CLBD gives the current balance and CLAV the available balance,
        // while ITBD is not used.
        Result r = run("BalanceImpl", "account=VN1 VND\n" + camt("HSBCVN_camt053_1.xml", "VN1", "ITBD=9", "CLBD=48500000", "CLAV=48000000"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // BigDecimal equality also compares scale, so the whole amounts must come back with scale
        // 0 to match, and the time is the Bal date at midnight.
        assertEquals(List.of(new BigDecimal("48500000"), new BigDecimal("48000000"), LocalDateTime.of(2026, 11, 30, 0, 0)),
                List.of(b.getCurrentBalance(), b.getAvailableBalance(), b.getBalanceDateTime()));
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void theFileNameDecidesWhetherItIsReadAndWhetherItIsToday() throws Exception {
        // A CAMT052 name makes ITBD the current balance, 7000 instead of CLBD 5.
        Result today = run("BalanceImpl", "account=VN2 VND\n" + camt("HSBCVN_CAMT052_1.xml", "VN2", "CLBD=5", "ITBD=7000"));
        assertEquals(new BigDecimal("7000"), ((BalanceInfo) today.items.get(0)).getCurrentBalance());
        // The mixed-case Camt053 file is skipped, leaving VN3 without a balance and producing an
        // error that names it.
        Result skipped = run("BalanceImpl", "account=VN3 VND\n" + camt("HSBCVN_Camt053_1.xml", "VN3", "CLBD=5"));
        assertTrue(skipped.error.getMessage().contains("VN3"));
    }

    @Test
    void detailListsTheEntriesOfAStatementFile() throws Exception {
        // Ending the entry with </Stmt> lets it replace the closing tag, so it sits after the
        // balances.
        String entry = "<Ntry><NtryRef>R1</NtryRef><Amt Ccy=\"VND\">250000</Amt><CdtDbtInd>CRDT</CdtDbtInd>"
                + "<BookgDt><Dt>2026-11-30</Dt></BookgDt></Ntry></Stmt>";
        Result r = run("DetailImpl", "account=VN1 VND\nstartDate=2026-11-30\nendDate=2026-11-30\n"
                + camt("HSBCVN_camt053_2.xml", "VN1", "CLBD=1").replace("</Stmt>", entry));
        assertNull(r.error);
        DetailInfo d = (DetailInfo) r.items.get(0);
        // CRDT puts 250000 into the credit amount, and NtryRef R1 becomes the bank detail number.
        assertEquals(List.of(new BigDecimal("250000"), "R1"), List.of(d.getCreditAmount(), d.getBankDetailNo()));
        assertTrue(r.sent.isEmpty());
    }
}
