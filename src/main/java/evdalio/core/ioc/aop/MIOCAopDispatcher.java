/*
 * Contract for running aspect advice around one proxied method call. Before advice runs first,
 * then the intercept step that yields the result, then after advice. Each step gets the same
 * aspect list for the target service.
 */
package evdalio.core.ioc.aop;

import java.lang.reflect.Method;
import java.util.List;

import evdalio.core.ioc.aop.exception.MIOCAopAppException;
import evdalio.core.ioc.aop.exception.MIOCAopRuntimeException;
import evdalio.core.ioc.aop.meta.MIOCAopAspect;

import net.sf.cglib.proxy.MethodProxy;

public interface MIOCAopDispatcher {
    void invokeBeforeAspect(Object targetObj, Method method, Object[] arguments, List<MIOCAopAspect> aspects) throws MIOCAopAppException, MIOCAopRuntimeException;

    public Object invokeInterceptAspect(Object targetObj, Method method, Object[] arguments, MethodProxy methodProxy, List<MIOCAopAspect> aspects) throws MIOCAopAppException, MIOCAopRuntimeException;

    /**
     * result is the value invokeInterceptAspect returned in the interceptor's sequence.
     */
    void invokeAfterAspect(Object targetObj, Method method, Object[] arguments, Object result, List<MIOCAopAspect> aspects) throws MIOCAopAppException, MIOCAopRuntimeException;
}
