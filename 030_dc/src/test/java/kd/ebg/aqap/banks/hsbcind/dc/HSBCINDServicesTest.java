/*
 * Runs the HSBCIND_DC balance and detail services on CAMT statement files supplied as --- file
 * sections, and checks that no message is sent to the bank. camt builds a statement in the
 * camt.053 namespace for one INR account, with one Bal element per CODE=AMOUNT pair, so each test
 * chooses which balance codes are present. The tests show that the file name, including the letter
 * case of camt, decides whether a file is read and which balance is used.
 */
package kd.ebg.aqap.banks.hsbcind.dc;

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
 * Each registered service of HSBCIND_DC run the platform's way: balances come from the bank's CAMT
 * files, handed to the version's handler before the service runs; nothing is sent to the bank.
 */
class HSBCINDServicesTest {

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("HSBCIND_DC", service, Request.parse(request));
    }

    /** A CAMT file of that name for one account, with its balances as CODE=AMOUNT pairs. */
    private static String camt(String name, String accNo, String... balances) {
        StringBuilder bal = new StringBuilder();
        for (String b : balances) {
            // Each pair is split on =, so CLBD=1250.50 gives code CLBD and amount 1250.50. Every
            // balance is marked CRDT and shares one date.
            String[] codeAmount = b.split("=");
            bal.append("<Bal><Tp><CdOrPrtry><Cd>").append(codeAmount[0]).append("</Cd></CdOrPrtry></Tp><Amt Ccy=\"INR\">")
                    .append(codeAmount[1]).append("</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>2026-11-30</Dt></Dt></Bal>");
        }
        return "--- file " + name + "\n<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\"><BkToCstmrStmt><Stmt>"
                + "<Acct><Id><Othr><Id>" + accNo + "</Id></Othr></Id><Ccy>INR</Ccy></Acct>" + bal
                + "</Stmt></BkToCstmrStmt></Document>\n";
    }

    @Test
    void balanceComesFromTheClosingBalancesOfAStatementFile() throws Exception {
        // A camt053 file with ITBD, CLBD and CLAV: CLBD becomes the current balance, CLAV the
        // available balance, and ITBD is ignored.
        Result r = run("BalanceImpl", "account=IN1 INR\n" + camt("HSBC_camt053_1.xml", "IN1", "ITBD=9", "CLBD=1250.50", "CLAV=1200"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // The balance time is the Bal date at midnight. BigDecimal equality also compares scale,
        // so 1200 must come back with scale 0.
        assertEquals(List.of(new BigDecimal("1250.50"), new BigDecimal("1200"), LocalDateTime.of(2026, 11, 30, 0, 0)),
                List.of(b.getCurrentBalance(), b.getAvailableBalance(), b.getBalanceDateTime()));
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void theFileNameDecidesWhetherItIsReadAndWhetherItIsToday() throws Exception {
        // A CAMT052 name takes ITBD as the current balance, so 7.25 is used instead of CLBD 5.
        Result today = run("BalanceImpl", "account=IN2 INR\n" + camt("HSBC_CAMT052_1.xml", "IN2", "CLBD=5", "ITBD=7.25"));
        assertEquals(new BigDecimal("7.25"), ((BalanceInfo) today.items.get(0)).getCurrentBalance());
        // A mixed-case Camt053 name is not read, so the account gets no balance and the error
        // names IN3.
        Result skipped = run("BalanceImpl", "account=IN3 INR\n" + camt("HSBC_Camt053_1.xml", "IN3", "CLBD=5"));
        assertTrue(skipped.error.getMessage().contains("IN3"));
    }

    @Test
    void detailListsTheEntriesOfAStatementFile() throws Exception {
        // The entry ends with </Stmt> because it replaces the statement's closing tag below,
        // placing the Ntry after the balances.
        String entry = "<Ntry><NtryRef>R1</NtryRef><Amt Ccy=\"INR\">75.50</Amt><CdtDbtInd>DBIT</CdtDbtInd>"
                + "<BookgDt><Dt>2026-11-30</Dt></BookgDt></Ntry></Stmt>";
        Result r = run("DetailImpl", "account=IN1 INR\nstartDate=2026-11-30\nendDate=2026-11-30\n"
                + camt("HSBC_camt053_2.xml", "IN1", "CLBD=1").replace("</Stmt>", entry));
        assertNull(r.error);
        DetailInfo d = (DetailInfo) r.items.get(0);
        // DBIT puts 75.50 into the debit amount, and NtryRef R1 becomes the bank detail number.
        assertEquals(List.of(new BigDecimal("75.50"), "R1"), List.of(d.getDebitAmount(), d.getBankDetailNo()));
        assertTrue(r.sent.isEmpty());
    }
}
