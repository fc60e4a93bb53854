/*
 * Holds aspects in a static registry shared by the XML handler, the annotation adviser and the
 * interceptor, and answers the lookups made on each call. A lookup tries the component-qualified
 * key first and falls back to the bare service name.
 */
package evdalio.core.ioc.aop.common;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evdalio.core.ioc.aop.MIOCConstantAttribute;
import evdalio.core.ioc.aop.meta.MIOCAopAspect;
import evdalio.core.ioc.utilities.MKernelIOCUtilities;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static registry of aspects keyed by "component.service" or by service name alone; a synchronized
 * HashMap.
 */
public class MIOCAspectManager {

    protected static Map<String, List<MIOCAopAspect>> aopAspectRegistry = Collections.synchronizedMap(new HashMap<String, List<MIOCAopAspect>>());

    /**
     * Appends in configuration order and keeps duplicates; the list for a key is created on first
     * use.
     */
    public static void addAspect(String key, MIOCAopAspect aspect) {
        List<MIOCAopAspect> aspects = aopAspectRegistry.get(key);
        if (aspects == null) {
            aspects = new ArrayList<MIOCAopAspect>();
            aopAspectRegistry.put(key, aspects);
        }
        aspects.add(aspect);
    }

    /**
     * ("billing", "Invoice") tries "billing.Invoice", then "Invoice"; the result is null when
     * neither key exists.
     */
    public static List<MIOCAopAspect> getAopAspects(String componentName, String serviceName) {

        List<MIOCAopAspect> res = null;
        if (!StringUtils.isEmpty(componentName)) {
            res = aopAspectRegistry.get(componentName + "." + serviceName);
        }

        if (res == null) {
            res = aopAspectRegistry.get(serviceName);
        }

        return res;
    }

    /**
     * Parses with a fresh handler, adding to whatever is already registered.
     */
    public static void registerEventConfiguration(InputStream is) {

        MKernelIOCUtilities.handleSAX(is, new MIOCAopSaxHandler());
    }

    public static void setBusConfiguration(String busConfiguration) {
        if (!MKernelIOCUtilities.isEmpty(busConfiguration)) {
            // The name is resolved as a resource of the current thread's context class loader.
            MIOCAspectManager.registerEventConfiguration(Thread.currentThread().getContextClassLoader().getResourceAsStream(busConfiguration));
        }
    }

    /**
     * True when any aspect for the service delegates or has a pointcut accepting the method name;
     * the advice kind is not checked.
     */
    public static boolean requireAop(String componentName, String serviceName, Method method) {
        List<MIOCAopAspect> aspects = MIOCAspectManager.getAopAspects(componentName, serviceName);

        if (!CollectionUtils.isEmpty(aspects)) {
            for (MIOCAopAspect aspect : aspects) {
                if (aspect.getActionMethod().equals(MIOCConstantAttribute.DELEGATION) || aspect.getPointCut().canExecute(method.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

}
