/*
 * Action services implementing this receive the proxied target object before each dispatcher call.
 */
package evdalio.core.ioc.aop;

public interface MIOCAopActionContext {
    void setTargetObject(Object targetObj);
}
