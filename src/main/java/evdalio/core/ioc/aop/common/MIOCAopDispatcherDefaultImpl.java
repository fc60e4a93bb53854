/*
 * Carries out advice by resolving each aspect's action service from the IoC container and calling
 * a method on it by reflection. Before and after advice go through dispatchInvocation, which fits
 * the call to the action method's signature: no arguments, the target's arguments, or those
 * arguments plus the return value. The intercept step either hands the whole call to the first
 * aspect that qualifies and returns its result, or runs the superclass method followed by error
 * and final advice. Resolved action methods are cached in a HashMap keyed by action class, method
 * name and target parameter types.
 */
package evdalio.core.ioc.aop.common;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.ioc.aop.MIOCAopActionContext;
import evdalio.core.ioc.aop.MIOCAopDispatcher;
import evdalio.core.ioc.aop.MIOCConstantAttribute;
import evdalio.core.ioc.aop.exception.MIOCAopAppException;
import evdalio.core.ioc.aop.exception.MIOCAopRuntimeException;
import evdalio.core.ioc.aop.meta.MIOCAopAdvice;
import evdalio.core.ioc.aop.meta.MIOCAopAspect;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ObjectUtilities;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class MIOCAopDispatcherDefaultImpl implements MIOCAopDispatcher {

    private TraceProducer tracer;
    /**
     * Keyed by service class name, action method name and the target method's parameter types.
     */
    private Map<String, Method> executionMethodRegistry = new HashMap<String, Method>();


    public MIOCAopDispatcherDefaultImpl() {
    }

    /**
     * Runs, in list order, every aspect that has BEFORE or ROUND advice and whose pointcut accepts
     * the method name; post is false, so no return value is added.
     */
    @Override
    public void invokeBeforeAspect(Object targetObj, Method method, Object[] arguments, List<MIOCAopAspect> aspects) throws MIOCAopAppException, MIOCAopRuntimeException {
        for (MIOCAopAspect aspect : aspects) {
            if (!aspect.getAdvices().contains(MIOCAopAdvice.BEFORE) && !aspect.getAdvices().contains(MIOCAopAdvice.ROUND)) {
                continue;
            }
            if (aspect.getPointCut().canExecute(method.getName())) {
                dispatchInvocation(targetObj, aspect, method, arguments, false, null);
            }
        }
    }

    /**
     * Hands the call to the first aspect that has INTERCEPT advice with a matching pointcut, or
     * whose action method is DELEGATION, and returns what its action method returns. In that case
     * no later aspect and no superclass method runs. When no aspect qualifies, the superclass
     * method runs through the method proxy.
     */
    @Override
    public Object invokeInterceptAspect(Object targetObj, Method method, Object[] arguments, MethodProxy methodProxy, List<MIOCAopAspect> aspects) throws MIOCAopAppException, MIOCAopRuntimeException {
        Object result = null;
        for (MIOCAopAspect aspect : aspects) {
            if (!aspect.getAdvices().contains(MIOCAopAdvice.INTERCEPT) || !aspect.getPointCut().canExecute(method.getName())) {
                // A DELEGATION aspect is chosen even when its advice list or pointcut does not
                // match.
                if (aspect.getActionMethod().equals(MIOCConstantAttribute.DELEGATION)) {
                } else {
                    continue;
                }
            }

            String serviceName = aspect.getActionServiceName();
            String componentName = aspect.getActionComponentName();
            // The container key is "component.service" when an action component is set, otherwise
            // the service name alone.
            if (!StringUtils.isEmpty(componentName)) {
                serviceName = componentName + "." + serviceName;
            }

            Object serviceInstance = MKernelIOCFactory.getIocContainer().getService(serviceName);
            if (serviceInstance instanceof MIOCAopActionContext) {
                ((MIOCAopActionContext) serviceInstance).setTargetObject(targetObj);
            }
            try {
                // With isDelegate true, the lookup wants exactly the target's parameter types; for
                // DELEGATION aspects the name is the target method's own name.
                Method _method = getMethod(serviceInstance.getClass(), aspect, method, false, true);
                if (_method != null) {
                    // If no such method exists, result stays null and null is returned to the
                    // caller.
                    result = _method.invoke(serviceInstance, arguments);
                }
            } catch (Exception e) {
                tracer.logError(ObjectUtilities.printExceptionStack(e));
                // An action failure is logged, then wrapped and thrown unless the aspect's
                // catch-exception flag is set; in that case null is returned.
                if (!aspect.isCatchException()) {
                    throw new MIOCAopAppException(e);
                }
            }

            return result;
        }


        try {
            // invokeSuper runs the proxied class's own implementation rather than the proxy, so
            // the advice is not entered again.
            result = methodProxy.invokeSuper(targetObj, arguments);
        } catch (Throwable e) {
            // If catch-exception aspects handle the throwable, it is not rethrown and result stays
            // null, which is what after advice and the caller then see.
            catchException(targetObj, method, arguments, e, aspects);
        } finally {
            // Final aspects run whether the call returned or threw, and before the interceptor
            // runs any after advice.
            runFinal(targetObj, method, arguments, result, aspects);
        }

        return result;
    }

    /**
     * Unlike the other phases, this one skips the pointcut check. Every aspect carrying FINIAL
     * runs, with post true, so the result can be passed as a trailing argument.
     */
    private void runFinal(Object targetObj, Method method, Object[] arguments, Object result, List<MIOCAopAspect> aspects) throws MIOCAopAppException {
        for (MIOCAopAspect aspect : aspects) {
            // Selected by the final flag, whatever the outcome of the call.
            if (aspect.getAdvices().contains(MIOCAopAdvice.FINIAL)) {
                dispatchInvocation(targetObj, aspect, method, arguments, true, result);
            }
        }
    }

    /**
     * Runs every aspect whose catch-exception flag is set, with no advice or pointcut check and
     * with post false, so the throwable itself never reaches the action.
     */
    private void catchException(Object targetObj, Method method, Object[] arguments, Throwable e, List<MIOCAopAspect> aspects) throws MIOCAopAppException {
        boolean foundAspect = false;
        for (MIOCAopAspect aspect : aspects) {
            if (aspect.isCatchException()) {
                dispatchInvocation(targetObj, aspect, method, arguments, false, null);
                foundAspect = true;
            }
        }

        // The interceptor unwraps this again, so callers see the original throwable.
        if (!foundAspect) {
            throw new MIOCAopAppException(e);
        }

    }

    /**
     * Mirrors the before phase for AFTER or ROUND aspects, with post true so the action may take
     * the return value as a trailing parameter.
     */
    @Override
    public void invokeAfterAspect(final Object targetObj, Method method, Object[] arguments, Object result, List<MIOCAopAspect> aspects) throws MIOCAopAppException, MIOCAopRuntimeException {
        for (MIOCAopAspect aspect : aspects) {
            if (!aspect.getAdvices().contains(MIOCAopAdvice.AFTER) && !aspect.getAdvices().contains(MIOCAopAdvice.ROUND)) {
                continue;
            }
            if (aspect.getPointCut().canExecute(method.getName())) {
                dispatchInvocation(targetObj, aspect, method, arguments, true, result);
            }
        }
    }


    /**
     * Resolves the aspect's action service, finds its action method, and invokes it with arguments
     * shaped to that method's parameter count. If no method is found, a warning is logged and the
     * call is skipped. Invocation errors are logged and thrown wrapped unless the aspect's
     * catch-exception flag is set.
     */
    private void dispatchInvocation(Object target, MIOCAopAspect aopAspect, Method method, Object[] arguments, boolean post, Object returnValue) throws MIOCAopAppException {

        String serviceName = aopAspect.getActionServiceName();
        String componentName = aopAspect.getActionComponentName();

        if (!StringUtils.isEmpty(componentName)) {
            serviceName = componentName + "." + serviceName;
        }

        Object serviceInstance = MKernelIOCFactory.getIocContainer().getService(serviceName);
        if (serviceInstance instanceof MIOCAopActionContext) {
            ((MIOCAopActionContext) serviceInstance).setTargetObject(target);
        }
        try {
            Method _method = getMethod(serviceInstance.getClass(), aopAspect, method, post, false);
            if (_method != null) {
                Class[] executionMethodParams = _method.getParameterTypes();
                Class[] targetMethodParams = method.getParameterTypes();

                // Chosen by parameter count. For a target foo(String s, int i): an action with 0
                // parameters gets none, one with 3 gets (s, i, returnValue), and one with 2 gets
                // (s, i). Any other count is skipped without a call. In before advice, returnValue
                // is null.
                if (ArrayUtils.isEmpty(executionMethodParams)) {
                    _method.invoke(serviceInstance, null);
                } else if (executionMethodParams.length == (targetMethodParams.length + 1)) {
                    _method.invoke(serviceInstance, ArrayUtils.add(arguments, returnValue));
                } else if (executionMethodParams.length == targetMethodParams.length) {
                    _method.invoke(serviceInstance, arguments);
                }
            }
        } catch (Exception e) {
            tracer.logError(ObjectUtilities.printExceptionStack(e));
            if (!aopAspect.isCatchException()) {
                throw new MIOCAopAppException(e);
            }
        }
    }

    /**
     * Returns the cached method on a hit. Delegation lookups want exactly the target's parameter
     * types. Otherwise the order is: no parameters, then the target's parameter types, then, for
     * post advice only, those types plus the target's return type. A failed lookup logs a warning
     * and returns null; it is not cached, so it is tried again on the next call.
     */
    private Method getMethod(Class serviceClazz, MIOCAopAspect aopAspect, Method method, boolean post, boolean isDelegate) {
        String executionMethod = aopAspect.getActionMethod();
        if (MIOCConstantAttribute.DELEGATION.equals(executionMethod)) {
            executionMethod = method.getName();
        }
        String className = serviceClazz.getName();
        // For example, "Audit.log{class java.lang.String,int}". The post and delegate flags are
        // not part of the key, so whichever lookup succeeds first fixes the method for every phase
        // sharing this class, name and parameter types.
        String key = className + "." + executionMethod + ArrayUtils.toString(method.getParameterTypes());
        Method _method = this.executionMethodRegistry.get(key);
        if (_method == null) {
            if (isDelegate) {
                Class[] parameterTypes = method.getParameterTypes();
                try {
                    _method = serviceClazz.getMethod(executionMethod, parameterTypes);
                } catch (NoSuchMethodException e) {
                    tracer.logWarning("Method " + executionMethod + " is not found in " + className);
                }
            } else {
                try {
                    // A null parameter array asks for the no-argument overload, which wins over
                    // any other overload of the same name.
                    _method = serviceClazz.getMethod(executionMethod, null);
                } catch (NoSuchMethodException e) {
                    Class[] parameterTypes = method.getParameterTypes();

                    try {
                        _method = serviceClazz.getMethod(executionMethod, parameterTypes);
                    } catch (NoSuchMethodException e1) {
                        if (post) {
                            // foo(String) returning int becomes (String, int); for a void target
                            // the added type is void.class, which no declared parameter can have.
                            parameterTypes = (Class[]) ArrayUtils.add(parameterTypes, method.getReturnType());
                            try {
                                _method = serviceClazz.getMethod(executionMethod, parameterTypes);
                            } catch (NoSuchMethodException e2) {
                                tracer.logWarning("Method " + executionMethod + " is not found in " + className);
                            }
                        } else {
                            tracer.logWarning("Method " + executionMethod + " is not found in " + className);
                        }

                    }
                }
            }

            if (_method != null) {
                executionMethodRegistry.put(key, _method);
            }
        }

        return _method;
    }


    /**
     * The tracer must be set before any lookup miss or action failure, because warnings and errors
     * are logged through it.
     */
    public void setTracer(TraceProducer tracer) {
        this.tracer = tracer;
    }
}
