/*
 * Holds the DELEGATION marker; as an action method it means call the action service's method with
 * the target method's name.
 */
package evdalio.core.ioc.aop;

public interface MIOCConstantAttribute {

    String DELEGATION = "DELEGATION";

}
