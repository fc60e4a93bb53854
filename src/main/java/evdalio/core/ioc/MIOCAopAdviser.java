package evdalio.core.ioc;

import java.util.Map;

/**
 * Hands back a proxy of a component class whose calls run through the aspects of its service.
 */
public interface MIOCAopAdviser {

    Object interceptCaller(String callerComponent, String callerService, Object caller, Class componentClass, Map context,
                           String componentName, String serviceName) throws Exception;

}
