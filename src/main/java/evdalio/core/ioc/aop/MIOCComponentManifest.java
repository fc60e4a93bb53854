/*
 * Declares a single shared string constant naming this component.
 */
package evdalio.core.ioc.aop;

public interface MIOCComponentManifest {

    String COMPONENT_NAME = "MIOCAopDispatcher";

}
