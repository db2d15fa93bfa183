package kd.ebg.aqap.proxy.swift.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import kd.ebg.aqap.proxy.swift.model.Tag;

/** Stand-in for the platform: finds tags by name and position in a text block's tag list. */
public class SwiftTagsUtils {

    /** The positions of every tag of that name, in order. */
    public static int[] getTagsIndex(List<Tag> tags, String tagName) {
        return IntStream.range(0, tags.size()).filter(i -> tags.get(i).getTagName().equals(tagName)).toArray();
    }

    /**
     * The tags from position start up to and including the first endTag after it; stops before a
     * further startTag, so one statement's group never runs into the next one.
     */
    public static List<Tag> getTagsBetween(List<Tag> tags, int start, String startTag, String endTag) {
        List<Tag> between = new ArrayList<>();
        for (int i = start; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            if (i > start && tag.getTagName().equals(startTag)) {
                break;
            }
            between.add(tag);
            if (i > start && tag.getTagName().equals(endTag)) {
                break;
            }
        }
        return between;
    }

    /** The first tag of that name at a position from "from" to "to" (both included), or null. */
    public static Tag getTagBetween(List<Tag> tags, String tagName, int from, int to) {
        for (int i = Math.max(from, 0); i <= to && i < tags.size(); i++) {
            if (tags.get(i).getTagName().equals(tagName)) {
                return tags.get(i);
            }
        }
        return null;
    }
}
