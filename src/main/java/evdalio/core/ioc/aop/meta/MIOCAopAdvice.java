/*
 * Kinds of advice an aspect lists; MIOCAopAspect checks CATCH_EXCEPTION.
 */
package evdalio.core.ioc.aop.meta;

/**
 * MIOCAopAdvice
 * Aop的执行建议类型
 *
 */
public enum MIOCAopAdvice {
	BEFORE,AFTER,FINIAL,CATCH_EXCEPTION,ROUND,INTERCEPT
}
