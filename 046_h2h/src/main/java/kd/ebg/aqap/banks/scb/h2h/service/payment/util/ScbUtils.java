/*
 * Maps free-text payment explanations to short payment-purpose codes. A fixed phrase-to-code table
 * is filled once in a static block. getPodCodeByExplanation searches the explanation for each
 * phrase and returns the matching code, or "OTH" when nothing matches.
 */
package kd.ebg.aqap.banks.scb.h2h.service.payment.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ScbUtils {
    public ScbUtils() {
    }

    // Returns the purpose code of the first known purpose description contained in the explanation, or "OTH".
    public static String getPodCodeByExplanation(String explanation) {
        // A null explanation skips the search and gets "OTH".
        if (explanation == null) {
            return "OTH";
        }

        Set<Map.Entry<String, String>> entrySet = popCodeMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();

        // Matching is a case-sensitive substring test. "Invoice Payment for March" yields "IVP",
        // but "invoice payment" matches nothing. "Rental" also matches "Rent". If the text
        // contains several phrases, such as "Rent and Interest", the code returned depends on
        // HashMap iteration order, which does not follow insertion order.
        while(iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            if (explanation.contains(key)) {
                return value;
            }
        }

        return "OTH";
    }

    /**
     * Keys are the English purpose phrases searched for, and values are the codes returned. The
     * map is only written in the static block below.
     */
    private static final HashMap<String, String> popCodeMap = new HashMap();

    static {
        popCodeMap.put("Business Expenses", "BEX");
        popCodeMap.put("Cable TV Bill", "CBT");
        popCodeMap.put("Credit Card Payment", "CCR");
        popCodeMap.put("Charity Payment", "CHA");
        popCodeMap.put("Collection Payment", "COL");
        popCodeMap.put("Commission", "COM");
        popCodeMap.put("Carpark Charges", "CPK");
        popCodeMap.put("Cash Disbursement", "CSD");
        popCodeMap.put("Debit Card Payment", "DCR");
        popCodeMap.put("Dividend", "DIV");
        popCodeMap.put("Dental Services", "DNT");
        popCodeMap.put("Education", "EDU");
        popCodeMap.put("Payment of Fees & Charges", "FCP");
        popCodeMap.put("Foreign Worker Levy", "FWL");
        popCodeMap.put("Purchase Sale Of Goods", "GDD");
        popCodeMap.put("Government Insurance", "GOV");
        popCodeMap.put("Goods & Services Tax", "GST");
        popCodeMap.put("Hospital Care", "HSP");
        popCodeMap.put("Installment Hire Purchase Agreement", "IHR");
        popCodeMap.put("Insurance Premium", "INS");
        popCodeMap.put("Intra Company Payment", "INC");
        popCodeMap.put("Interest", "INT");
        popCodeMap.put("Investment & Securities", "INV");
        popCodeMap.put("Invoice Payment", "IVP");
        popCodeMap.put("Loan", "LOA");
        popCodeMap.put("Medical Services", "MDC");
        popCodeMap.put("Net Income Tax", "NIT");
        // An explanation containing "Other" gives the same "OTH" as the no-match default.
        popCodeMap.put("Other", "OTH");
        popCodeMap.put("Telephone Bill", "PHO");
        popCodeMap.put("Property Tax", "PTX");
        popCodeMap.put("Road Tax", "RDT");
        popCodeMap.put("Rebate", "REB");
        popCodeMap.put("Refund", "REF");
        popCodeMap.put("Rent", "REN");
        popCodeMap.put("Study", "STD");
        popCodeMap.put("Supplier Payment", "SUP");
        popCodeMap.put("Tax Payment", "TAX");
        popCodeMap.put("Telco Bill", "TBI");
        popCodeMap.put("Town Council Service Charges", "TCS");
        popCodeMap.put("Trade Services", "TRA");
        popCodeMap.put("Treasury Payment", "TRE");
        popCodeMap.put("Transport", "TRP");
        popCodeMap.put("Utilities", "UBI");
        popCodeMap.put("With holding", "WHL");
    }
}
