package evdalio.core.ioc.aop.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import evdalio.core.ioc.MIOCAopAdviser;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.ioc.aop.cglib.MIOCAopCGLibFilter;
import evdalio.core.ioc.aop.cglib.MIOCAopCGLibMethodInterceptor;
import evdalio.core.ioc.utilities.MKernelIOCUtilities;
import evdalio.core.utilities.aop.CGLibUtilities;

/**
 * MIOCDefaultAopAdviser
 * aop拦截器与CGLib结合的实现
 *
 */
public class MIOCDefaultAopAdviser implements MIOCAopAdviser {

	/**
	 * 代理类缓存池
	 */
	private static Map<String,Class> proxyClazzPool =Collections.synchronizedMap(new HashMap<String,Class>());


	/**
	 * 拦截引用
	 * @param callerComponent 引用对象
	 * @param callerService 被引用服务键
	 * @param caller 实际应用的对象
	 * @param componentClass 引用的对象的类
	 * @param context 形参
	 * @throws Exception
	 */
	public Object interceptCaller(String callerComponent, String callerService,
			Object caller, Class componentClass, Map context,String componentName,String serviceName) throws Exception {
		// Proxy classes are cached per key from caller component, caller service, target component
		// and target service name, so the same key reuses one generated class.
		String key=MKernelIOCUtilities.getServiceKey(callerComponent,callerService,componentName,serviceName);
		Class proxyClazz=proxyClazzPool.get(key);
		if(proxyClazz==null){
			// The interceptor and filter are configured with this component and service before the
			// class is generated; later calls with a cached key skip this.
			MIOCAopCGLibMethodInterceptor aopCGLibMethodInterceptor=(MIOCAopCGLibMethodInterceptor)MKernelIOCFactory.getIocContainer().getManagedBean(MIOCAopCGLibMethodInterceptor.class,false);
			aopCGLibMethodInterceptor.setComponentName(componentName);
			aopCGLibMethodInterceptor.setServiceName(serviceName);
			MIOCAopCGLibFilter aopCGLibMethodFilter=(MIOCAopCGLibFilter)MKernelIOCFactory.getIocContainer().getManagedBean(MIOCAopCGLibFilter.class,false);
			aopCGLibMethodFilter.setComponentName(componentName);
			aopCGLibMethodFilter.setServiceName(serviceName);
			proxyClazz=CGLibUtilities.createProxyClass(componentClass,aopCGLibMethodInterceptor,aopCGLibMethodFilter);
			proxyClazzPool.put(key,proxyClazz);
 		}
		// Every call returns a fresh proxy instance of the cached class, which needs a usable
		// no-argument constructor.
		return proxyClazz.newInstance();
	}

}
