/*
 * Matches method names against either one pattern or an array of patterns. With an array set, a
 * name matches if it equals an entry or if any wildcard matcher built from the entries accepts it.
 * Otherwise it matches if it equals the single pattern or, when that pattern contains * or ?, if
 * that pattern's matcher accepts it.
 */
package evdalio.core.ioc.aop.common;

import java.util.ArrayList;
import java.util.List;

import evdalio.core.ioc.aop.MIOCAopPointCut;
import evdalio.core.utilities.StringMatcher;

import org.apache.commons.lang.ArrayUtils;

public class MIOCAopDefaultPointCut implements MIOCAopPointCut {

    private String pointCutPattern;
    private StringMatcher stringMatcher;
    private String[] pointCutPatterns;
    private List<StringMatcher> matchers = new ArrayList<StringMatcher>();

    @Override
    public boolean canExecute(String methodName) {
        // Once an array is set it takes precedence, and the single pattern is no longer consulted.
        if (pointCutPatterns != null) {
            if (ArrayUtils.indexOf(pointCutPatterns, methodName) != -1) {
                return true;
            }

            if (isMatchInPatterns(methodName)) {
                return true;
            }
        } else {
            // For example, the pattern "save" accepts only "save", while "save*" also reaches the
            // matcher and can accept "saveAll".
            if (pointCutPattern.equals(methodName)) {
                return true;
            }
            if (stringMatcher != null) {
                if (stringMatcher.match(methodName, 0, methodName.length())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setPointCutPattern(String pointCutPattern) {
        this.pointCutPattern = pointCutPattern;
        // Without * or ? no matcher is created here, so on a fresh instance only exact equality
        // can match.
        if (pointCutPattern.indexOf("*") != -1) {
            stringMatcher = new StringMatcher(pointCutPattern, false, false,
                    true);
        } else if (pointCutPattern.indexOf("?") != -1) {
            stringMatcher = new StringMatcher(pointCutPattern, false, false,
                    true);
        }
    }

    private boolean isMatchInPatterns(String methodName) {
        for (StringMatcher matcher : matchers) {
            if (matcher.match(methodName, 0, methodName.length())) {
                return true;
            }
        }
        return false;
    }

    public void setPointCutPatterns(String[] pointCutPatterns) {
        this.pointCutPatterns = pointCutPatterns;

        // An empty array leaves no entries and no matchers, so canExecute then returns false for
        // every name.
        for (String pattern : pointCutPatterns) {
            matchers.add(new StringMatcher(pattern, false, false,
                    true));
        }
    }
}
