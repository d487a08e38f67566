/*
 * Resolves a URL string, which may be relative, against a base URI and returns an absolute URL
 * string. resolve trims surrounding whitespace and takes the scheme from the input's own prefix,
 * or from the base when the input has none. It then either reads host and port from the input, or
 * copies host, port and path segments from the base. parsePath, addSegment and popSegment apply
 * the input path to a stack of segments and resolve dot segments, and parseQuery turns the query
 * into an alternating name/value list. The parts are then joined, leaving out a default port.
 */
package com.app.bridge;

import com.luckycat.utils.u620;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class UrlNormalizer {
    /**
     * Returns end rather than -1 when target is absent, so callers can use the result directly as
     * a substring bound or compare it to their limit.
     */
    private static int indexOfChar(String input, int start, int end, char target) {
        int index = start;
        while (index < end) {
            if (input.charAt(index) == target) {
                return index;
            }
            index++;
        }
        return end;
    }

    /**
     * Like indexOfChar, but stops at the first character that appears anywhere in chars, and
     * returns end when none does.
     */
    private static int indexOfAnyChar(String input, int start, int end, String chars) {
        int index = start;
        while (index < end) {
            if (chars.indexOf(input.charAt(index)) != -1) {
                return index;
            }
            index++;
        }
        return end;
    }

    static String substringOf(String input, int start, int end) {
        return input.substring(start, end);
    }

    /**
     * Throws IllegalArgumentException when neither the input nor the base gives a scheme, when the
     * input's scheme is not one of the two accepted, or when the port does not parse. The fragment
     * is never written to the result.
     */
    public static String resolve(URI baseUri, String relativeUrl) {
        String scheme;
        String host;
        int port;

        String baseScheme = baseUri.getScheme();
        // Starts as the root path: one empty segment that later becomes a single "/". It is
        // replaced by the base's segments when the host comes from the base.
        List<String> relativePath = new ArrayList<>();
        relativePath.add("");
//        解析相对路径
        int length = relativeUrl.length();

        // state while writing the query: 0 = first name, 1 = value, 2 = next name
        int queryState = 0;

        // 去头尾空格回车
        int pos = skipLeadingWhitespace(relativeUrl, 0, length);
        // From here on the input is read only within [pos, limit).
        int limit = skipTrailingWhitespace(relativeUrl, pos, relativeUrl.length());
        // Gives the offset of the ':' ending a well-formed scheme token, or -1, so input such as
        // "a/b:c" counts as having no scheme.
        int schemeDelimiterOffset = findSchemeEnd(relativeUrl, pos, limit);
//        不为-1说明有请求方式
        if (schemeDelimiterOffset != -1) {
            // The comparison covers a fixed count of characters, but pos then advances by the
            // whole length of the matched constant, so the slash count starts right after it.
            if (relativeUrl.regionMatches(true, pos, u620.֏("F42DBFC51DC3FBDB"), 0, 6)) {
                scheme = u620.֏("00D4817A99CE4383");
                pos += u620.֏("F42DBFC51DC3FBDB").length();
            } else if (relativeUrl.regionMatches(true, pos, u620.֏("E4AA98899959ED7A"), 0, 5)) {
                scheme = u620.֏("C56110ECEE415A60");
                pos += u620.֏("E4AA98899959ED7A").length();
            } else {
                throw new IllegalArgumentException("Expected URL scheme 'http' or 'https' but was '" + relativeUrl.substring(0, schemeDelimiterOffset) + "'");
            }
        } else if (baseScheme != null) {
            scheme = baseScheme;
        } else {
            throw new IllegalArgumentException("Expected URL scheme 'http' or 'https' but no colon was found");
        }

//        统计倾斜的长度/处理多余的地址
        int slashCount = countLeadingSlashes(relativeUrl, pos, limit);
        // The authority is read from the input when two or more slashes follow, or when the scheme
        // differs from the base's. For example "//h/x" replaces the base host, while "/x" keeps
        // it.
        if (slashCount >= 2 || !scheme.equals(baseScheme)) {
            int hostStart = pos + slashCount;
            int codePoint;
            while (true) {
                // Everything before an '@' is skipped as user info; the host ends at the first
                // '/', '\\', '?', '#' or limit.
                pos = indexOfAnyChar(relativeUrl, hostStart, limit, "@/\\?#");
                if (pos != limit) {
                    codePoint = relativeUrl.charAt(pos);
                } else {
                    codePoint = -1;
                }
                // anything up to an '@' is user info and is skipped
                if (codePoint != '@') {
                    break;
                }
                pos++;
                hostStart = pos;
            }

            // Only a colon followed by at least one character selects an explicit port. For
            // "h:8080/" the colon is at 1 and pos at 6, so the port is 8080. For "h:/" the colon
            // is at 1 and pos at 2, so the host is "h" and the scheme's default port applies.
            int portColonOffset = findHostEnd(relativeUrl, hostStart, pos);
            if (portColonOffset + 1 < pos) {
                host = sliceRange(relativeUrl, hostStart, portColonOffset);
                port = parsePort(relativeUrl, portColonOffset + 1, pos);
                if (port == -1) {
                    throw new IllegalArgumentException("Invalid URL port: \"" + relativeUrl.substring(portColonOffset + 1, pos) + "\"");
                }
            } else {
                host = sliceRange(relativeUrl, hostStart, portColonOffset);
                port = defaultPort(scheme);
            }
            if (host == null) {
                throw new IllegalArgumentException("Invalid URL host: \"" + relativeUrl.substring(hostStart, portColonOffset) + "\"");
            }
        } else {
            // Host and path both come from the base, so a relative path such as "c" resolves
            // against the base's directory.
            host = baseUri.getHost();
            int basePort = baseUri.getPort();
            port = basePort == -1 ? defaultPort(scheme) : basePort;
            relativePath.clear();
            relativePath.addAll(splitPath(baseUri.toString(), baseScheme));
        }

        // The path ends at the first character from the constant's set, or at limit; parsePath
        // changes relativePath in place.
        int pathDelimiterOffset = indexOfAnyChar(relativeUrl, pos, limit, u620.֏("2D505031906E65FE"));
        parsePath(relativePath, relativeUrl, pos, pathDelimiterOffset);
        List<String> query = null;
        // A query is parsed only when the path stopped at '?'. Its text runs to the next '#' or to
        // limit, so the fragment is left out.
        if (pathDelimiterOffset < limit && relativeUrl.charAt(pathDelimiterOffset) == '?') {
            query = parseQuery(substringOf(relativeUrl, pathDelimiterOffset + 1, indexOfChar(relativeUrl, pathDelimiterOffset, limit, '#')));
        }
        StringBuffer sb = new StringBuffer();
        sb.append(scheme);
        sb.append(u620.֏("2DB2F0623C140F5A"));
        sb.append(host);
        // The port is written unless it equals the default of its scheme: 80 for one constant, 443
        // for the other.
        if ((port != 80 || !scheme.equals(u620.֏("C56110ECEE415A60"))) && (port != 443 || !scheme.equals(u620.֏("00D4817A99CE4383")))) {
            sb.append(':');
            sb.append(port);
        }
        if (relativePath != null) {
            // Each segment gets a leading '/', so ["a",""] becomes "/a/" and [""] becomes "/".
            for (String pathSegment : relativePath) {
                sb.append('/');
                sb.append(pathSegment);
            }
        }
        // For ["a","1","b",null] this writes "?a=1&b". The first name gets '?', later names get
        // '&', and a value is written with '=' only when it is not null.
        if (query != null) {
            for (String queryNameOrValue : query) {
                if (queryState == 0) {
                    sb.append('?');
                } else {
                    if (queryState == 1) {
                        if (queryNameOrValue != null) {
                            sb.append('=');
                            sb.append(queryNameOrValue);
                        }
                        queryState = 2;
                        continue;
                    }
                    if (queryState != 2) {
                        continue;
                    }
                    sb.append('&');
                }
                sb.append(queryNameOrValue);
                queryState = 1;
            }
        }
        return sb.toString();
    }

    /**
     * Splits on '&' and splits each pair at its first '='. A pair with no '=' gets a null value,
     * so "a=1&b" gives ["a","1","b",null]. Because the loop runs while pos <= length, "" gives
     * ["",null] and a trailing '&' adds one more empty name.
     */
    static List<String> parseQuery(String encodedQuery) {
        List<String> result = new ArrayList<>();
        int pos = 0;
        while (pos <= encodedQuery.length()) {
            int ampersandOffset = encodedQuery.indexOf('&', pos);
            if (ampersandOffset == -1) {
                ampersandOffset = encodedQuery.length();
            }
            int equalsOffset = encodedQuery.indexOf('=', pos);
            // An '=' found past the current '&' belongs to a later pair, so this pair has no
            // value.
            if (equalsOffset == -1 || equalsOffset > ampersandOffset) {
                result.add(encodedQuery.substring(pos, ampersandOffset));
                result.add(null);
            } else {
                result.add(encodedQuery.substring(pos, equalsOffset));
                result.add(encodedQuery.substring(equalsOffset + 1, ampersandOffset));
            }
            pos = ampersandOffset + 1;
        }
        return result;
    }

    private static List<String> splitPath(String input, String scheme) {
        List<String> result = new ArrayList<>();
        int pos = input.indexOf('/', scheme.length() + 3);
        // no path is the root path
        if (pos == -1) {
            result.add("");
            return result;
        }
        int limit = indexOfAnyChar(input, pos, input.length(), u620.֏("2D505031906E65FE"));
        while (pos < limit) {
            pos++;
            int segmentEnd = indexOfChar(input, pos, limit, '/');
            result.add(input.substring(pos, segmentEnd));
            pos = segmentEnd;
        }
        return result;
    }

    /**
     * Goes up one directory and keeps the trailing-slash form. ["a","b",""] becomes ["a",""], and
     * ["a","b"] also becomes ["a",""]. [""] stays [""], so the stack never empties, which
     * addSegment and parsePath rely on.
     */
    private static void popSegment(List<String> stack) {
        String removed = stack.remove(stack.size() - 1);
        if (removed.isEmpty() && !stack.isEmpty()) {
            stack.set(stack.size() - 1, "");
        } else {
            stack.add("");
        }
    }

    /**
     * A leading '/' or '\\' makes the path absolute and resets it to the root. Otherwise the last
     * segment, the base's file name, is blanked: base ["a","b"] plus "c" gives ["a","c"].
     */
    private static void parsePath(List<String> segments, String input, int pos, int limit) {
        if (pos == limit) {
            return;
        }
        char c = input.charAt(pos);
        if (c == '/' || c == '\\') {
            segments.clear();
            segments.add("");
            pos++;
        } else {
            segments.set(segments.size() - 1, "");
        }
        int i = pos;
        while (i < limit) {
            int pathSegmentDelimiterOffset = indexOfAnyChar(input, i, limit, "/\\");
            boolean segmentHasTrailingSlash = pathSegmentDelimiterOffset < limit;
            addSegment(segments, input, i, pathSegmentDelimiterOffset, segmentHasTrailingSlash);
            // Steps past the separator. A final segment with no separator after it leaves i at
            // limit and adds no placeholder.
            i = segmentHasTrailingSlash ? pathSegmentDelimiterOffset + 1 : pathSegmentDelimiterOffset;
        }
    }

    /**
     * "." segments are dropped and ".." pops one segment. Any other segment fills the empty last
     * slot or is pushed, and a following separator pushes a "" placeholder, so at most the last
     * entry is empty.
     */
    private static void addSegment(List<String> stack, String input, int pos, int limit, boolean addTrailingSlash) {
        String segment = substringOf(input, pos, limit);
        if (isSingleDot(segment)) {
        } else if (isDoubleDot(segment)) {
            popSegment(stack);
        } else {
            if (stack.get(stack.size() - 1).isEmpty()) {
                stack.set(stack.size() - 1, segment);
            } else {
                stack.add(segment);
            }
            if (addTrailingSlash) {
                stack.add("");
            }
        }
    }

    /**
     * Returns -1 for any scheme other than the two constants.
     */
    private static int defaultPort(String scheme) {
        if (scheme.equals(u620.֏("C56110ECEE415A60"))) {
            return 80;
        }
        return scheme.equals(u620.֏("00D4817A99CE4383")) ? 443 : -1;
    }

    /**
     * Skips only tab, LF, FF, CR and space, not other Unicode whitespace.
     */
    private static int skipLeadingWhitespace(String input, int pos, int limit) {
        while (pos < limit) {
            char c = input.charAt(pos);
            if (c != '\t' && c != '\n' && c != '\f' && c != '\r' && c != ' ') {
                break;
            }
            pos++;
        }
        return pos;
    }

    private static int skipTrailingWhitespace(String input, int pos, int limit) {
        while (limit > pos) {
            char c = input.charAt(limit - 1);
            if (c != '\t' && c != '\n' && c != '\f' && c != '\r' && c != ' ') {
                break;
            }
            limit--;
        }
        return limit;
    }

    private static boolean isSingleDot(String input) {
        return input.equals(u620.֏("8C9B300B575BDD74")) || input.equalsIgnoreCase(u620.֏("B163845B21958617"));
    }

    /**
     * Needs at least two characters, an ASCII letter first, then letters, digits, '+', '-' or '.'
     * up to ':'. "ab:" gives 2, "1a:" gives -1, and a string with no colon gives -1.
     */
    private static int findSchemeEnd(String input, int pos, int limit) {
        if (limit - pos < 2) {
            return -1;
        }
        char c = input.charAt(pos);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            pos++;
            while (pos < limit) {
                char c2 = input.charAt(pos);
                if ((c2 >= 'a' && c2 <= 'z') || ((c2 >= 'A' && c2 <= 'Z') || ((c2 >= '0' && c2 <= '9') || c2 == '+' || c2 == '-' || c2 == '.'))) {
                    pos++;
                } else if (c2 == ':') {
                    return pos;
                } else {
                    return -1;
                }
            }
            return -1;
        }
        return -1;
    }

    private static boolean isDoubleDot(String input) {
        return input.equals(u620.֏("382816B2B7B4FA93")) || input.equalsIgnoreCase(u620.֏("DB6EBC4AAEF45BE6")) || input.equalsIgnoreCase(u620.֏("9631CC7FAA5FD8F8")) || input.equalsIgnoreCase(u620.֏("E4C77C9FDA9315E2"));
    }

    private static int countLeadingSlashes(String input, int pos, int limit) {
        int slashCount = 0;
        while (pos < limit) {
            char c = input.charAt(pos);
            if (c != '\\' && c != '/') {
                break;
            }
            slashCount++;
            pos++;
        }
        return slashCount;
    }

    /**
     * Skips everything inside '[...]', so colons there are not taken as a port separator. Returns
     * limit when no colon is found.
     */
    private static int findHostEnd(String input, int pos, int limit) {
        while (pos < limit) {
            char c = input.charAt(pos);
            if (c == ':') {
                return pos;
            }
            if (c == '[') {
                pos++;
                while (pos < limit && input.charAt(pos) != ']') {
                    pos++;
                }
            }
            pos++;
        }
        return limit;
    }

    private static String sliceRange(String input, int start, int end) {
        return input.substring(start, end);
    }

    /**
     * Returns -1 for non-numeric text and for values outside 1..65535, so "0" and "70000" are both
     * rejected.
     */
    private static int parsePort(String input, int pos, int portLimit) {
        try {
            int portInt = Integer.parseInt(input.substring(pos, portLimit));
            if (portInt <= 0 || portInt > 65535) {
                return -1;
            }
            return portInt;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
