package kd.ebg.aqap.common.framework.match;

import java.util.LinkedHashMap;
import java.util.Map;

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
}
