/*
 * Decides from the method name alone whether an aspect applies to a call.
 */
package evdalio.core.ioc.aop;

public interface MIOCAopPointCut {
    boolean canExecute(String methodName);
}
