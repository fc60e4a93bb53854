/*
 * Supplies aspects for a caller's component and service, which the annotation adviser stores.
 */
package evdalio.core.ioc.aop;

import java.util.List;

import evdalio.core.ioc.aop.meta.MIOCAopAspect;

public interface MIOCAspectLoader {

    List<MIOCAopAspect> getAopAspects(String componentName,
                                      String serviceName);

}
