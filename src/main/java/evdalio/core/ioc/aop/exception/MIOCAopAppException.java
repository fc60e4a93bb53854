/*
 * Checked exception for AOP application errors; its three constructors pass message, cause, or
 * both straight to Exception.
 */
package evdalio.core.ioc.aop.exception;

/**
 * MIOCAopAppException
 * Aop的App异常
 *
 */
public class MIOCAopAppException extends Exception {

    public MIOCAopAppException(String message) {
        super(message);
    }

    public MIOCAopAppException(Throwable cause) {
        super(cause);
    }

    public MIOCAopAppException(String message,Throwable cause) {
        super(message,cause);
    }
}
