package standin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * A run's request, as the platform would hand it to a service, read from a small text file:
 * <pre>
 * bank.corpCode=C001                 a bank login parameter ("{port}" stands for the front-end's port, "{sftpPort}" for
 *                                    an SFTP server's on the folder sftp.root, for the file's sftpUserName and sftpPwd)
 * property.unit_code@6222001=U01     a bank property (per account after '@')
 * account=6222001 CNY                an account and its currency (repeatable)
 * acnt.cnaps=102100099996            a field of the account above, by name
 * startDate=2026-12-01               dates of a history or detail query
 * endDate=2026-12-12
 * bsnStr=F01,F02                     the functions an apply asks for; thirdVoucher=... the sign-up a query apply asks about
 * payment.1.amount=10.00             a payment's field, by name (payment.N.sys.KEY for a kept field)
 * cert.user_cert=@/path/to/file      an uploaded certificate or key ("key@accNo" for an account's; text or @file)
 * platformCert.KEY=@/path/to/file     the platform's own certificate or key for the bank version
 * customID=C0001                     the customer the run is for (default: none); bankLoginID=L01 its bank login
 * settBank.某银行=313100000013        a clearing bank's number by a keyword of its name
 * frontEnd.keyStore=@/path/file      the front-end serves HTTPS with this PKCS12 key for 127.0.0.1 (empty password)
 * frontEnd.trustStore=@/path/file    the PKCS12 trust store (no password) the run trusts servers by
 * --- reply                          each reply the front-end gives, in order, up to the next marker
 * --- proxy reply                    each reply a second, HTTP front-end gives ("{proxyPort}" stands for its port)
 * --- file NAME                      a file the bank left, up to the next marker
 * </pre>
 */
public class Request {
    public final Map<String, String> bankParameters = new LinkedHashMap<>();
    public final Map<String, String> properties = new LinkedHashMap<>();
    public final List<BankAcnt> accounts = new ArrayList<>();
    public final Map<String, PaymentInfo> payments = new LinkedHashMap<>();
    public final List<String> replies = new ArrayList<>();
    /** The replies of the front proxy, a second front-end over HTTP. */
    public final List<String> proxyReplies = new ArrayList<>();
    /** The front-end's PKCS12 key store for HTTPS, as its bytes; none for plain HTTP. */
    public byte[] frontEndKeyStore;
    /** The path of the trust store the run trusts servers by; none for the JVM's own. */
    public String frontEndTrustStore;
    /** Files the bank left (e.g. statements), by name, handed to the bank version's file handlers first. */
    public final Map<String, String> files = new LinkedHashMap<>();
    /** Uploaded certificates and keys by login setting key ("key@accNo" for an account's), as their bytes. */
    public final Map<String, byte[]> certs = new LinkedHashMap<>();
    /** The platform's own certificates and keys for the bank version, by key, as their bytes. */
    public final Map<String, byte[]> platformCerts = new LinkedHashMap<>();
    /** The customer (tenant) and the bank login the run is for; none unless the file names them. */
    public String customID;
    public String bankLoginID;
    /** Clearing bank numbers by a keyword of the bank's name. */
    public final Map<String, String> clearingBanks = new LinkedHashMap<>();
    /** The function codes an apply service asks for, and the sign-up a query apply asks about. */
    public String bsnStr;
    public String thirdVoucher;
    public LocalDate startDate = LocalDate.now();
    public LocalDate endDate = LocalDate.now();

    public static Request parse(String text) {
        Request request = new Request();
        StringBuilder reply = null;
        String marker = null;
        // lines keep their own ends, so that a reply keeps its line breaks (CRLF too) as written
        for (String line : text.split("(?<=\n)")) {
            if (line.trim().equals("--- reply") || line.trim().equals("--- proxy reply") || line.startsWith("--- file ")) {
                request.endReply(reply, marker);
                reply = new StringBuilder();
                marker = line.strip();
            } else if (reply != null) {
                reply.append(line);
            } else if (!line.isBlank() && !line.startsWith("#")) {
                line = line.strip();
                int eq = line.indexOf('=');
                request.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        request.endReply(reply, marker);
        return request;
    }

    private void endReply(StringBuilder reply, String marker) {
        if (reply == null) {
            return;
        }
        if (marker.startsWith("--- file ")) {
            files.put(marker.substring(9).strip(), reply.toString().strip());
        } else {
            (marker.equals("--- proxy reply") ? proxyReplies : replies).add(reply.toString().strip());
        }
    }

    private void set(String key, String value) {
        if (key.startsWith("bank.")) {
            bankParameters.put(key.substring(5), value);
        } else if (key.startsWith("property.")) {
            properties.put(key.substring(9), value);
        } else if (key.startsWith("cert.")) {
            certs.put(key.substring(5), value.startsWith("@") ? read(value.substring(1)) : value.getBytes(StandardCharsets.UTF_8));
        } else if (key.startsWith("platformCert.")) {
            platformCerts.put(key.substring(13), value.startsWith("@") ? read(value.substring(1)) : value.getBytes(StandardCharsets.UTF_8));
        } else if (key.equals("customID")) {
            customID = value;
        } else if (key.equals("bankLoginID")) {
            bankLoginID = value;
        } else if (key.equals("frontEnd.keyStore")) {
            frontEndKeyStore = read(value.substring(1));
        } else if (key.equals("frontEnd.trustStore")) {
            frontEndTrustStore = value.substring(1);
        } else if (key.startsWith("settBank.")) {
            clearingBanks.put(key.substring(9), value);
        } else if (key.startsWith("acnt.")) {
            setField(accounts.get(accounts.size() - 1), key.substring(5), value);
        } else if (key.equals("account")) {
            String[] parts = value.split("\\s+");
            BankAcnt acnt = new BankAcnt();
            acnt.setAccNo(parts[0]);
            acnt.setCurrency(parts.length > 1 ? parts[1] : null);
            accounts.add(acnt);
        } else if (key.equals("bsnStr")) {
            bsnStr = value;
        } else if (key.equals("thirdVoucher")) {
            thirdVoucher = value;
        } else if (key.equals("startDate")) {
            startDate = LocalDate.parse(value);
        } else if (key.equals("endDate")) {
            endDate = LocalDate.parse(value);
        } else if (key.startsWith("payment.")) {
            String[] parts = key.split("\\.", 3);
            PaymentInfo payment = payments.computeIfAbsent(parts[1], k -> new PaymentInfo());
            if (parts[2].startsWith("sys.")) {
                payment.getSysFields().put(parts[2].substring(4), value);
            } else {
                setField(payment, parts[2], value);
            }
        } else {
            throw new IllegalArgumentException("unknown request key: " + key);
        }
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private static void setField(Object bean, String name, String value) {
        try {
            Field field = bean.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(bean, convert(field.getType(), value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + name + " in " + bean.getClass().getSimpleName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String value) {
        if (type == BigDecimal.class) {
            return new BigDecimal(value);
        } else if (type == LocalDate.class) {
            return LocalDate.parse(value);
        } else if (type == LocalDateTime.class) {
            return LocalDateTime.parse(value.replace(' ', 'T'));
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, value);
        }
        return value;
    }
}
