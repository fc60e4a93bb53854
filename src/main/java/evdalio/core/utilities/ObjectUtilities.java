/*
 * Renders a throwable as text holding its full stack trace, nested causes included, through
 * Commons Lang.
 */
package evdalio.core.utilities;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Helpers for plain objects.
 */
public class ObjectUtilities {

    public static String printExceptionStack(Throwable throwable) {
        return ExceptionUtils.getFullStackTrace(throwable);
    }

}
