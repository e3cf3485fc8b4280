package com.project.materialmessaging.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns typed emoticons such as ":)" or "<3" into the matching emoji, for notification text.
 * An emoticon is replaced only when it stands on its own (between spaces, punctuation or the ends
 * of the text), so addresses like "http://" or times like "10:30" stay as they are.
 */
public class Emoji {

    static final Map<String, String> EMOTICONS = new LinkedHashMap<>();

    static {
        EMOTICONS.put(":-)", "\uD83D\uDE42");
        EMOTICONS.put(":)", "\uD83D\uDE42");
        EMOTICONS.put(":-(", "\uD83D\uDE41");
        EMOTICONS.put(":(", "\uD83D\uDE41");
        EMOTICONS.put(";-)", "\uD83D\uDE09");
        EMOTICONS.put(";)", "\uD83D\uDE09");
        EMOTICONS.put(":-D", "\uD83D\uDE03");
        EMOTICONS.put(":D", "\uD83D\uDE03");
        EMOTICONS.put(":-P", "\uD83D\uDE1B");
        EMOTICONS.put(":P", "\uD83D\uDE1B");
        EMOTICONS.put(":-p", "\uD83D\uDE1B");
        EMOTICONS.put(":p", "\uD83D\uDE1B");
        EMOTICONS.put(":-O", "\uD83D\uDE2E");
        EMOTICONS.put(":O", "\uD83D\uDE2E");
        EMOTICONS.put(":'(", "\uD83D\uDE22");
        EMOTICONS.put(":-*", "\uD83D\uDE18");
        EMOTICONS.put(":*", "\uD83D\uDE18");
        EMOTICONS.put(":-|", "\uD83D\uDE10");
        EMOTICONS.put(":|", "\uD83D\uDE10");
        EMOTICONS.put("B-)", "\uD83D\uDE0E");
        EMOTICONS.put("<3", "\u2764\uFE0F");
        EMOTICONS.put("</3", "\uD83D\uDC94");
    }

    static final Pattern PATTERN;

    static {
        StringBuilder alternatives = new StringBuilder();
        for (String emoticon : EMOTICONS.keySet()) {
            if (alternatives.length() > 0) alternatives.append('|');
            alternatives.append(Pattern.quote(emoticon));
        }
        // Longer spellings come first in the map, so ":-)" wins over ":)".
        PATTERN = Pattern.compile("(?<=^|[\\s(])(" + alternatives + ")(?=$|[\\s.,!?)])");
    }

    public static String replaceInText(String text) {
        if (text == null || text.isEmpty()) return text;
        Matcher matcher = PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(EMOTICONS.get(matcher.group(1))));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
