/*
 * Holds one aspect's settings: the pointcut, the component, service and method that make up the
 * action, and the advice kinds to apply. Fields are only stored and returned, with no checks.
 * isCatchException depends on advices having been set.
 */
package evdalio.core.ioc.aop.meta;

import java.util.List;

import evdalio.core.ioc.aop.MIOCAopPointCut;

/**
 * MIOCAopAspect
 * Aop切面
 *
 */
public class MIOCAopAspect {

	/**
	 * 切点
	 */
	private MIOCAopPointCut pointCut;

	/**
	 * 执行方法对应的组件名称
	 */
	private String actionComponentName;

	/**
	 * 执行方法对应的服务名称
	 */
	private String actionServiceName;

	/**
	 * 执行方法
	 */
	private String actionMethod;

	/**
	 * aop的建议列表
	 */
	private List<MIOCAopAdvice> advices;

	public List<MIOCAopAdvice> getAdvices() {
		return advices;
	}


	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list change this
	 * aspect's advices.
	 */
	public void setAdvices(List<MIOCAopAdvice> advices) {
		this.advices = advices;
	}

	public MIOCAopPointCut getPointCut() {
		return pointCut;
	}

	public void setPointCut(MIOCAopPointCut pointCut) {
		this.pointCut = pointCut;
	}
	

	public String getActionComponentName() {
		return actionComponentName;
	}

	public void setActionComponentName(String actionComponentName) {
		this.actionComponentName = actionComponentName;
	}

	public String getActionServiceName() {
		return actionServiceName;
	}

	public void setActionServiceName(String actionServiceName) {
		this.actionServiceName = actionServiceName;
	}


	public String getActionMethod() {
		return actionMethod;
	}

	public void setActionMethod(String actionMethod) {
		this.actionMethod = actionMethod;
	}

	/**
	 * True when advices contains CATCH_EXCEPTION at least once; throws NullPointerException if
	 * setAdvices was never called or got null.
	 */
	public boolean isCatchException() {
		return advices.contains(MIOCAopAdvice.CATCH_EXCEPTION);
	}

}
