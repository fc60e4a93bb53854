/*
 * Builds and caches one CGLIB proxy class per component and service, and returns a fresh instance
 * of it on every call. On the first call for a key, it checks each annotation on the component
 * class. For each one, it asks the container for an aspect loader registered against that
 * annotation type and stores that loader's aspects for the caller under the target key. It then
 * takes an interceptor and a callback filter from the container, gives both the same component and
 * service names, and builds the proxy class. Later calls only instantiate the cached class.
 */
package evdalio.core.ioc.aop.common;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import evdalio.core.ioc.MIOCAopAdviser;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.ioc.aop.MIOCAspectLoader;
import evdalio.core.ioc.aop.cglib.MIOCAopCGLibFilter;
import evdalio.core.ioc.aop.cglib.MIOCAopCGLibMethodInterceptor;
import evdalio.core.utilities.aop.CGLibUtilities;

import org.apache.commons.lang.StringUtils;

public class MIOCAnnotationAopAdviser implements MIOCAopAdviser {

    private Map<String, Class> proxyClazzPool = Collections.synchronizedMap(new HashMap<String, Class>());

    public Object interceptCaller(String callerComponent, String callerService, Object caller, Class componentClass, Map context,
                                  String componentName, String serviceName) throws Exception {
        // The key is the one the interceptor and the filter read the aspects under.
        String key = getServiceKey(componentName, serviceName);
        Class proxyClazz = proxyClazzPool.get(key);
        // The pool is synchronized per call only; concurrent first calls may build the class twice.
        if (proxyClazz == null) {

            Annotation annotations[] = componentClass.getAnnotations();
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    String iocAspectLoaderName = MKernelIOCFactory.getIocContainer().getAdviserRepository().get(
                            annotation.annotationType().getName());
                    if (!StringUtils.isEmpty(iocAspectLoaderName)) {
                        MIOCAspectLoader miocAspectLoader = (MIOCAspectLoader) MKernelIOCFactory.getIocContainer().getService(iocAspectLoaderName);
                        if (miocAspectLoader != null) {
                            // put replaces the whole entry, so the last annotation with a loader
                            // wins, and aspects added from XML under the same key are replaced
                            // too.
                            MIOCAspectManager.aopAspectRegistry.put(key, miocAspectLoader.getAopAspects(callerComponent, callerService));
                        }
                    }

                }
            }

            MIOCAopCGLibMethodInterceptor cgLibMethodInterceptor = (MIOCAopCGLibMethodInterceptor) MKernelIOCFactory.getIocContainer()
                    .getManagedBean(MIOCAopCGLibMethodInterceptor.class, false);

            cgLibMethodInterceptor.setComponentName(componentName);
            cgLibMethodInterceptor.setServiceName(serviceName);
            //将所有的方法都过滤一下，要执行拦截器才去执行拦截
            MIOCAopCGLibFilter miocAopCGLibFilter = (MIOCAopCGLibFilter) MKernelIOCFactory.getIocContainer().getManagedBean(
                    MIOCAopCGLibFilter.class, false);

            miocAopCGLibFilter.setComponentName(componentName);
            miocAopCGLibFilter.setServiceName(serviceName);

            proxyClazz = CGLibUtilities.createProxyClass(componentClass, cgLibMethodInterceptor, miocAopCGLibFilter);

            proxyClazzPool.put(key, proxyClazz);

        }
        // Class.newInstance needs an accessible no-argument constructor on the proxy class.
        return proxyClazz.newInstance();
    }

    /**
     * ("billing", "Invoice") gives "billing.Invoice"; an empty or null component gives "Invoice",
     * the same shape the aspect manager looks up first.
     */
    private String getServiceKey(String componentName, String serviceName) {
        if (!StringUtils.isEmpty(componentName)) {
            return componentName + "." + serviceName;
        } else {
            return serviceName;
        }
    }

}
