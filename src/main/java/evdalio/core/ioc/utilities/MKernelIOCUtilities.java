/*
 * Static helpers: a null-or-empty string test, a SAX parse that turns every failure into
 * IllegalArgumentException, and a builder of dotted service keys.
 */
package evdalio.core.ioc.utilities;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers shared by the IOC kernel.
 */
public class MKernelIOCUtilities {

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static void handleSAX(InputStream is, DefaultHandler handler) {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse the configuration", e);
        }
    }

    /**
     * Null or empty parts are skipped, and dots go only between kept parts. So ("", "act") gives
     * "act", and ("test", "recorder") gives "test.recorder".
     */
    public static String getServiceKey(String... parts) {
        StringBuilder key = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part)) {
                key.append(key.length() > 0 ? "." : "").append(part);
            }
        }
        return key.toString();
    }

}
