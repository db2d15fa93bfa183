package kd.ebg.aqap.proxy.swift.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.prowidesoftware.swift.model.SwiftBlock4;
import com.prowidesoftware.swift.model.SwiftMessage;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the platform: the text block (block 4) of one SWIFT message, "{4:" ... "-}", and its
 * tags in file order once parserText has run; the parsing is done by the served SWIFT library.
 */
public class SwiftTextBlock {
    @Getter
    @Setter
    private String unParserText;
    @Getter
    private List<Tag> tags = new ArrayList<>();

    /** Parses unParserText into its tags, replacing those of an earlier parse. */
    public void parserText() {
        List<Tag> parsed = new ArrayList<>();
        try {
            SwiftBlock4 block4 = SwiftMessage.parse(unParserText).getBlock4();
            if (block4 != null) {
                for (com.prowidesoftware.swift.model.Tag tag : block4.getTags()) {
                    parsed.add(new Tag(tag.getName(), tag.getValue()));
                }
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException("cannot parse SWIFT text block: " + e.getMessage(), e);
        }
        tags = parsed;
    }

    /** The value of the first tag of that name, or null where the block has none. */
    public String getTagValue(String tagName) {
        return tags.stream().filter(t -> t.getTagName().equals(tagName)).map(Tag::getTagValue).findFirst().orElse(null);
    }
}
