/*
 * CGLIB callback that runs the registered aspects around each proxied method call. On every call
 * it looks up the aspect list for its component and service. It then runs before advice, then the
 * intercept step (a delegated action or the superclass method), then after advice, and returns the
 * intercept result. Dispatcher, component and service come through setters, which the adviser
 * calls before building the proxy class.
 */
package evdalio.core.ioc.aop.cglib;

import java.lang.reflect.Method;
import java.util.List;

import evdalio.core.ioc.aop.MIOCAopDispatcher;
import evdalio.core.ioc.aop.common.MIOCAspectManager;
import evdalio.core.ioc.aop.exception.MIOCAopAppException;
import evdalio.core.ioc.aop.exception.MIOCAopRuntimeException;
import evdalio.core.ioc.aop.meta.MIOCAopAspect;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class MIOCAopCGLibMethodInterceptor implements MethodInterceptor {


    private MIOCAopDispatcher aopDispatcher;
    private String componentName;
    private String serviceName;

    public Object intercept(Object obj, Method method, Object[] arguments, MethodProxy methodProxy) throws Throwable {
        //获得Aspect，不同的packaging level有不同的Aspect
        List<MIOCAopAspect> aopAspects = MIOCAspectManager.getAopAspects(componentName, serviceName);

        // Before advice sits outside the try, so a wrapper exception it throws reaches the caller
        // as the wrapper itself, not its cause.
        aopDispatcher.invokeBeforeAspect(obj, method, arguments, aopAspects);
        try {
            Object result = aopDispatcher.invokeInterceptAspect(obj, method, arguments, methodProxy, aopAspects);
            aopDispatcher.invokeAfterAspect(obj, method, arguments, result, aopAspects);
            return result;
        } catch (MIOCAopRuntimeException e) {
            // Rethrowing the cause lets callers see the exception the action or superclass method
            // actually threw.
            throw e.getCause();
        } catch (MIOCAopAppException e) {
            throw e.getCause();
        }
    }

    public void setAopDispatcher(MIOCAopDispatcher aopDispatcher) {
        this.aopDispatcher = aopDispatcher;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
