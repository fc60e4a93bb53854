/*
 * Generates a CGLib subclass with two callback slots: the interceptor at index 0 and NoOp at index
 * 1. The filter returns the slot for each method. Caching is off, so each call yields a fresh
 * class, not one shared with earlier calls.
 */
package evdalio.core.utilities.aop;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

/**
 * Generates proxy subclasses whose methods go to the interceptor or run untouched, as the filter says.
 */
public class CGLibUtilities {

    public static Class createProxyClass(Class superclass, MethodInterceptor interceptor, CallbackFilter filter) {
        Callback[] callbacks = new Callback[]{interceptor, NoOp.INSTANCE};
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(superclass);
        enhancer.setCallbackFilter(filter);
        enhancer.setCallbackTypes(new Class[]{MethodInterceptor.class, NoOp.class});
        enhancer.setUseCache(false);
        Class proxyClass = enhancer.createClass();
        // Static registration binds both callbacks to the class itself, so instances of it use
        // them with no per-instance callback setup.
        Enhancer.registerStaticCallbacks(proxyClass, callbacks);
        return proxyClass;
    }

}
