/*
 * Compiles a wildcard pattern into a regular expression once. It then tests regions of text
 * against it, either as a whole or anywhere inside.
 */
package evdalio.core.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches text against a pattern in which * stands for any run of characters and ? for one.
 */
public class StringMatcher {

    private Pattern pattern;
    private boolean wholeMatch;

    public StringMatcher(String pattern, boolean ignoreCase, boolean ignoreWildCards, boolean wholeMatch) {
        String regex = Pattern.quote(pattern);
        if (!ignoreWildCards) {
            // Since the whole pattern is quoted, each wildcard closes the quote, inserts its
            // regex, and reopens it. For example, "get?d*" becomes \Qget\E.\Qd\E.*\Q\E.
            regex = regex.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
        }
        this.pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        this.wholeMatch = wholeMatch;
    }

    public boolean match(String text, int start, int end) {
        Matcher matcher = pattern.matcher(text).region(start, end);
        // The region limits matching to start..end. matches() needs the whole region to fit, while
        // find() accepts any part of it.
        return wholeMatch ? matcher.matches() : matcher.find();
    }

}
