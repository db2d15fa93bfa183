package kd.ebg.aqap.common.framework.match;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom2.Element;

import com.google.gson.Gson;

/** Stand-in for the platform: keeps a statement line's raw fields as JSON for later matching. */
public class MatchRule {
    private static final MatchRule INSTANCE = new MatchRule();

    public static MatchRule getInstance() {
        return INSTANCE;
    }

    /** The element's child elements as a JSON object of name to trimmed text. */
    public String getDetailJsonWithStructuredData(Element element) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Element child : element.getChildren()) {
            fields.put(child.getName(), child.getTextTrim());
        }
        return new Gson().toJson(fields);
    }

    /**
     * A line of values cut at the separator, as a JSON object of each field name to its trimmed value
     * (in order; values past the last name are left out, names past the last value get "").
     */
    public String getDetailJsonWithNonStructuredData(List<String> fieldNames, String line, String split) {
        String[] values = line.split(Pattern.quote(split), -1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            fields.put(fieldNames.get(i), i < values.length ? values[i].trim() : "");
        }
        return new Gson().toJson(fields);
    }

    /**
     * The receipt number of a statement line: the MD5 of its account, date and raw JSON, as 32 hex
     * digits, so the same line always gets the same number.
     */
    public String getReceiptNo(String accNo, String date, String json) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((accNo + "|" + date + "|" + json).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
