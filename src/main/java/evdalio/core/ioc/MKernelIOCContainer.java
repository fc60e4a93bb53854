/*
 * Keeps named services in one map and builds beans by reflection, passing to each public
 * one-argument setter the service registered under the simple name of its parameter type. The
 * constructor registers a trace producer and then a dispatcher bean, so that bean is injected only
 * from services already present at that moment. Singleton beans are cached per class. Every
 * non-singleton request builds and injects a new instance.
 */
package evdalio.core.ioc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import evdalio.core.ioc.aop.MIOCComponentManifest;
import evdalio.core.ioc.aop.common.MIOCAopDispatcherDefaultImpl;
import evdalio.core.trace.TraceProducer;

/**
 * Registry of named services and maker of managed beans, whose setters get the services named by their parameter types.
 */
public class MKernelIOCContainer {

    /**
     * Keyed by service name; registering the same name again replaces the earlier service.
     */
    private Map<String, Object> serviceRegistry = new HashMap<String, Object>();
    private Map<Class, Object> singletonRegistry = new HashMap<Class, Object>();
    /**
     * Returned by reference, so callers fill it in place; the test maps an annotation's class name
     * to the name of a loader service.
     */
    private Map<String, String> adviserRepository = new HashMap<String, String>();

    public MKernelIOCContainer() {
        registerService("TraceProducer", new TraceProducer());
        // Built after "TraceProducer" is registered, so a dispatcher setter taking a TraceProducer
        // can receive it.
        registerService(MIOCComponentManifest.COMPONENT_NAME, getManagedBean(MIOCAopDispatcherDefaultImpl.class, true));
    }

    public Map<String, String> getAdviserRepository() {
        return adviserRepository;
    }

    public void registerService(String serviceName, Object service) {
        serviceRegistry.put(serviceName, service);
    }

    public Object getService(String serviceName) {
        return serviceRegistry.get(serviceName);
    }

    /**
     * Injection matches the parameter type's simple name, not the setter's name. For example,
     * setAopDispatcher(MIOCAopDispatcher) receives whatever is registered under
     * "MIOCAopDispatcher". getMethods also includes inherited public setters.
     */
    public Object getManagedBean(Class clazz, boolean singleton) {
        Object bean = singleton ? singletonRegistry.get(clazz) : null;
        if (bean == null) {
            try {
                bean = clazz.newInstance();
                for (Method method : clazz.getMethods()) {
                    Class[] parameterTypes = method.getParameterTypes();
                    if (method.getName().startsWith("set") && parameterTypes.length == 1
                            && serviceRegistry.containsKey(parameterTypes[0].getSimpleName())) {
                        method.invoke(bean, serviceRegistry.get(parameterTypes[0].getSimpleName()));
                    }
                }
            } catch (Exception e) {
                // A missing public no-argument constructor or a throwing setter ends up here;
                // nothing is cached then.
                throw new IllegalStateException("Cannot create managed bean " + clazz.getName(), e);
            }
            if (singleton) {
                singletonRegistry.put(clazz, bean);
            }
        }
        return bean;
    }

}
