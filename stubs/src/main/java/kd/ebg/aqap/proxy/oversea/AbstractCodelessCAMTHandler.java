package kd.ebg.aqap.proxy.oversea;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.jdom2.Namespace;

import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

/**
 * Stand-in for the platform: the handler of a bank's ISO 20022 cash reports, read without connector
 * code: camt.052 (account report), camt.053 (statement) or camt.054 (notification), any version (the
 * root's namespace is followed). Each statement gives its account's balances, current and available
 * from the intraday codes (ITBD, ITAV) first where isTodayFile says the file is today's, from the
 * closing codes (CLBD, CLAV) first otherwise, last day's from PRCD or OPBD; and each entry one detail,
 * the counterparty being the debtor of a credit and the creditor of a debit.
 */
public abstract class AbstractCodelessCAMTHandler extends AbstractOverseaHandler {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractCodelessCAMTHandler.class);

    /** The balance service the balances read here serve. */
    protected abstract String getBalanceBizCode();

    /** The detail service the details read here serve. */
    protected abstract String getDetailBizCode();

    /** Whether the file reports today (intraday) rather than a closed day. */
    protected abstract boolean isTodayFile(File file);

    @Override
    public void handle(File file) {
        if (!isNeedToProcessFile(file.getName())) {
            return;
        }
        Element root;
        try {
            root = getRootFromFile(file, "UTF-8");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("cannot read CAMT file " + file.getName() + ": " + e.getMessage(), e);
        }
        Namespace ns = root.getNamespace();
        List<Element> statements = new ArrayList<>();
        for (String[] names : new String[][] {{"BkToCstmrStmt", "Stmt"}, {"BkToCstmrAcctRpt", "Rpt"},
                {"BkToCstmrDbtCdtNtfctn", "Ntfctn"}}) {
            Element message = root.getChild(names[0], ns);
            if (message != null) {
                statements.addAll(message.getChildren(names[1], ns));
            }
        }
        if (statements.isEmpty()) {
            throw EBExceiptionUtil.serviceException("no CAMT statement, report or notification in " + file.getName());
        }
        boolean today = isTodayFile(file);
        List<OverseaDetail> details = new ArrayList<>();
        List<OverseaBalance> balances = new ArrayList<>();
        for (Element statement : statements) {
            Element account = statement.getChild("Acct", ns);
            String accNo = accountId(account, ns);
            String accCurrency = account == null ? null : account.getChildText("Ccy", ns);
            OverseaBalance balance = balance(statement, ns, accNo, accCurrency, today, file.getName());
            if (balance != null) {
                balances.add(balance);
            }
            for (Element entry : statement.getChildren("Ntry", ns)) {
                details.add(detail(entry, ns, accNo, file.getName()));
            }
        }
        logger.info(file.getName() + ": " + balances.size() + " balances for " + getBalanceBizCode() + ", "
                + details.size() + " details for " + getDetailBizCode());
        keep(details, new ArrayList<>(), balances);
    }

    private OverseaBalance balance(Element statement, Namespace ns, String accNo, String accCurrency, boolean today,
                                   String fileName) {
        Map<String, Element> byCode = new LinkedHashMap<>();
        for (Element bal : statement.getChildren("Bal", ns)) {
            Element code = path(bal, ns, "Tp", "CdOrPrtry", "Cd");
            if (code != null) {
                byCode.putIfAbsent(code.getTextTrim(), bal);
            }
        }
        Element current = first(byCode, today ? new String[] {"ITBD", "CLBD"} : new String[] {"CLBD", "ITBD"});
        Element available = first(byCode, today ? new String[] {"ITAV", "CLAV"} : new String[] {"CLAV", "ITAV"});
        Element lastDay = first(byCode, "PRCD", "OPBD");
        if (current == null && available == null) {
            return null;
        }
        Element dated = current != null ? current : available;
        OverseaBalance balance = new OverseaBalance();
        balance.setNumber(accNo);
        balance.setCurrency(accCurrency != null ? accCurrency : dated.getChild("Amt", ns).getAttributeValue("Ccy"));
        balance.setCurrentBalance(signedAmount(current, ns));
        balance.setAvailableBalance(signedAmount(available, ns));
        balance.setLastDayBalance(signedAmount(lastDay, ns));
        balance.setBalanceDate(dateTime(dated.getChild("Dt", ns), ns));
        balance.setUpdateSource(fileName);
        balance.setBankVersion(context == null ? null : context.getBankVersionID());
        return balance;
    }

    private OverseaDetail detail(Element entry, Namespace ns, String accNo, String fileName) {
        OverseaDetail detail = new OverseaDetail();
        Element amount = entry.getChild("Amt", ns);
        String mark = entry.getChildTextTrim("CdtDbtInd", ns);
        boolean credit = "CRDT".equals(mark);
        detail.setNumber(accNo);
        detail.setCurrency(amount.getAttributeValue("Ccy"));
        detail.setTxAmt(new BigDecimal(amount.getTextTrim()));
        detail.setCordFlag(credit ? "CREDIT" : "DBIT".equals(mark) ? "DEBIT" : mark);
        Element date = entry.getChild("BookgDt", ns) != null ? entry.getChild("BookgDt", ns) : entry.getChild("ValDt", ns);
        LocalDateTime when = dateTime(date, ns);
        detail.setTxDate(when == null ? null : when.toLocalDate());
        detail.setDetail_no(text(entry, ns, "AcctSvcrRef") != null ? text(entry, ns, "AcctSvcrRef") : text(entry, ns, "NtryRef"));
        Element tx = path(entry, ns, "NtryDtls", "TxDtls");
        detail.setExtField1(text(tx, ns, "Refs", "EndToEndId"));
        Element code = path(entry, ns, "BkTxCd", "Prtry", "Cd");
        detail.setTransType(code != null ? code.getTextTrim() : text(entry, ns, "BkTxCd", "Domn", "Fmly", "SubFmlyCd"));
        String party = credit ? "Dbtr" : "Cdtr";
        Element name = path(tx, ns, "RltdPties", party, "Nm");
        if (name == null) {
            name = path(tx, ns, "RltdPties", party, "Pty", "Nm");
        }
        detail.setBenefitAccName(name == null ? null : name.getTextTrim());
        detail.setBenefitAccNo(accountId(path(tx, ns, "RltdPties", party + "Acct"), ns));
        Element agent = path(tx, ns, "RltdAgts", party + "Agt", "FinInstnId");
        String bank = text(agent, ns, "Nm");
        bank = bank != null ? bank : text(agent, ns, "BICFI");
        detail.setBenefitBankName(bank != null ? bank : text(agent, ns, "BIC"));
        List<String> lines = tx == null || tx.getChild("RmtInf", ns) == null ? new ArrayList<>()
                : tx.getChild("RmtInf", ns).getChildren("Ustrd", ns).stream().map(Element::getTextTrim).collect(Collectors.toList());
        detail.setExplanation(!lines.isEmpty() ? String.join(" ", lines) : text(entry, ns, "AddtlNtryInf"));
        detail.setPayBankVersion(context == null ? null : context.getBankVersionID());
        detail.setDetailFileName(fileName);
        detail.setCreatetime(LocalDateTime.now());
        return detail;
    }

    /** The IBAN, else the other identification, of an account element. */
    private static String accountId(Element account, Namespace ns) {
        String iban = text(account, ns, "Id", "IBAN");
        return iban != null ? iban : text(account, ns, "Id", "Othr", "Id");
    }

    /** A balance's amount, negative where it is a debit. */
    private static BigDecimal signedAmount(Element balance, Namespace ns) {
        if (balance == null) {
            return null;
        }
        BigDecimal amount = new BigDecimal(balance.getChild("Amt", ns).getTextTrim());
        return "DBIT".equals(balance.getChildTextTrim("CdtDbtInd", ns)) ? amount.negate() : amount;
    }

    /** A date choice element: its Dt at the start of the day, else its DtTm (as written, offset dropped). */
    private static LocalDateTime dateTime(Element choice, Namespace ns) {
        if (choice == null) {
            return null;
        }
        String date = choice.getChildTextTrim("Dt", ns);
        if (date != null) {
            return LocalDate.parse(date.substring(0, 10)).atStartOfDay();
        }
        String dateTime = choice.getChildTextTrim("DtTm", ns);
        if (dateTime == null) {
            return null;
        }
        return LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(dateTime));
    }

    private static Element first(Map<String, Element> byCode, String... codes) {
        for (String code : codes) {
            if (byCode.containsKey(code)) {
                return byCode.get(code);
            }
        }
        return null;
    }

    private static Element path(Element from, Namespace ns, String... names) {
        Element at = from;
        for (String name : names) {
            if (at == null) {
                return null;
            }
            at = at.getChild(name, ns);
        }
        return at;
    }

    private static String text(Element from, Namespace ns, String... names) {
        Element at = path(from, ns, names);
        return at == null ? null : at.getTextTrim();
    }
}
