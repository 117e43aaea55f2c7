package com.fentatra.base.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utilities. All of them accept null.
 */
public class StringUtils {
    private static final char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static boolean hasLength(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static String arrayToDelimitedString(Object[] array, String delimiter) {
        return array == null ? "" : collectionToDelimitedString(Arrays.asList(array), delimiter);
    }

    public static String collectionToDelimitedString(Collection<?> collection, String delimiter) {
        StringBuilder sb = new StringBuilder();
        if (collection != null) {
            for (Iterator<?> it = collection.iterator(); it.hasNext(); ) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(delimiter);
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return The entries as key=value, joined by the delimiter.
     */
    public static String mapToDelimitedString(Map<?, ?> map, String delimiter) {
        List<String> entries = new ArrayList<String>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                entries.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        return collectionToDelimitedString(entries, delimiter);
    }

    /**
     * Splits at each occurrence of the delimiter (taken literally) and trims every token. Empty tokens inside
     * are kept ("a,,b" gives a, "", b), trailing empty ones are dropped (so a final newline adds no token).
     */
    public static String[] tokenizeToStringArray(String str, String delimiter) {
        if (str == null) {
            return new String[0];
        }
        String[] tokens = str.split(Pattern.quote(delimiter), -1);
        int count = 0;
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim();
            if (!tokens[i].isEmpty()) {
                count = i + 1;
            }
        }
        return Arrays.copyOf(tokens, count);
    }

    public static String[] splitIntoLines(String str) {
        return str == null ? new String[0] : str.split("\r?\n");
    }

    /**
     * @return Whether any of the strings matches the regex as a whole.
     */
    public static boolean containsMatching(Collection<String> strings, String regex) {
        return findFirstMatching(strings, regex) != null;
    }

    /**
     * @return The first of the strings that matches the regex as a whole, or null.
     */
    public static String findFirstMatching(Collection<String> strings, String regex) {
        if (strings != null) {
            Pattern pattern = Pattern.compile(regex);
            for (String str : strings) {
                if (str != null && pattern.matcher(str).matches()) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * @return Group 1 of the first match of the regex in the text, or null if it does not match.
     */
    public static String firstMatchingGroup(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * @return The text of the object (null gives ""), cut or right-padded with spaces to exactly length chars.
     */
    public static String trimOrPad(Object obj, int length) {
        return trimOrPad(obj == null ? "" : obj.toString(), length, ' ');
    }

    public static String trimOrPad(String str, int length, char padding) {
        String s = str == null ? "" : str;
        return s.length() >= length ? s.substring(0, length) : s + repeat(padding, length - s.length());
    }

    public static String trimOrLeftPad(String str, int length, char padding) {
        String s = str == null ? "" : str;
        return s.length() >= length ? s.substring(0, length) : repeat(padding, length - s.length()) + s;
    }

    /**
     * @return The text centered in length chars with spaces (the odd space goes right), or cut to length.
     */
    public static String center(String str, int length) {
        String s = str == null ? "" : str;
        if (s.length() >= length) {
            return s.substring(0, length);
        }
        int left = (length - s.length()) / 2;
        return repeat(' ', left) + s + repeat(' ', length - s.length() - left);
    }

    public static String toUtf8String(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return 8 lower-case hex digits.
     */
    public static String intToHex(int value) {
        return String.format("%08x", value);
    }

    /**
     * @return The word with an "s" appended unless count is 1.
     */
    public static String pluralize(String word, int count) {
        return count == 1 ? word : word + "s";
    }

    /**
     * @return length random letters and digits.
     */
    public static String randomString(int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = ALPHANUMERIC[RANDOM.nextInt(ALPHANUMERIC.length)];
        }
        return new String(result);
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
