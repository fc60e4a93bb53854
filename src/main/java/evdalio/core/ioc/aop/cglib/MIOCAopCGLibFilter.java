package evdalio.core.ioc.aop.cglib;

import java.lang.reflect.Method;

import evdalio.core.ioc.aop.common.MIOCAspectManager;

import net.sf.cglib.proxy.CallbackFilter;

/**
 * Sends a method to the interceptor (callback 0) when an aspect of the service needs it, else to NoOp (callback 1).
 */
public class MIOCAopCGLibFilter implements CallbackFilter {

    private String componentName;
    private String serviceName;

    public int accept(Method method) {
        return MIOCAspectManager.requireAop(componentName, serviceName, method) ? 0 : 1;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
