/*
 * Despite its name this extends Exception, not RuntimeException, so it is checked and callers must
 * catch or declare it.
 */
package evdalio.core.ioc.aop.exception;

/**
 * MIOCAopRuntimeException
 * Aop的Runtime异常
 *
 */
public class MIOCAopRuntimeException extends Exception {

    public MIOCAopRuntimeException(String message) {
        super(message);
    }

    public MIOCAopRuntimeException(Throwable cause) {
        super(cause);
    }

    public MIOCAopRuntimeException(String message,Throwable cause) {
        super(message,cause);
    }
}
