/*
 * Turns an aspect configuration XML into aspects in the shared registry as the parser reports
 * elements. An Aspect element names the action service and component, which stay in fields until
 * its end tag so that nested Target elements use them. If the Aspect element also names a target
 * service, it registers a delegating aspect for that target at once. Each Target element registers
 * one aspect under its own service and component, with advice taken from its type and from its
 * catchException and runFinal flags.
 */
package evdalio.core.ioc.aop.common;

import java.util.ArrayList;
import java.util.List;

import evdalio.core.ioc.aop.MIOCConstantAttribute;
import evdalio.core.ioc.aop.meta.MIOCAopAdvice;
import evdalio.core.ioc.aop.meta.MIOCAopAspect;
import evdalio.core.ioc.utilities.MKernelIOCUtilities;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MIOCAopSaxHandler extends DefaultHandler {

    private String serviceName;
    private String component;
    public static final String CATCH_EXCEPTION = "catchException";
    public static final String RUN_FINAL = "runFinal";

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        if ("Aspect".equals(qName)) {
            serviceName = atts.getValue("service");
            component = atts.getValue("component");
            String targetService = atts.getValue("targetService");
            String targetComponent = atts.getValue("targetComponent");

            // This delegates the whole target service: an INTERCEPT aspect whose action method is
            // DELEGATION. For every proxied method, the dispatcher calls the action service's
            // method with the same name and parameter types.
            if (!StringUtils.isEmpty(targetService)) {
                String key = getKey(targetComponent, targetService);
                MIOCAopAspect aspect = new MIOCAopAspect();
                MIOCAopDefaultPointCut pointCut = new MIOCAopDefaultPointCut();
                // This pattern has no wildcards, so it matches only a method literally named
                // DELEGATION; the dispatcher selects this aspect by its action method instead.
                pointCut.setPointCutPattern(MIOCConstantAttribute.DELEGATION);
                aspect.setPointCut(pointCut);
                aspect.setActionComponentName(component);
                aspect.setActionServiceName(serviceName);
                List<MIOCAopAdvice> advices = new ArrayList<MIOCAopAdvice>();
                aspect.setAdvices(advices);
                aspect.setActionMethod(MIOCConstantAttribute.DELEGATION);
                advices.add(MIOCAopAdvice.INTERCEPT);
                MIOCAspectManager.addAspect(key, aspect);
            }
        } else if ("Target".equals(qName)) {
            String name = atts.getValue("service");
            String componentName = atts.getValue("component");
            String type = atts.getValue("type");
            String pointCutPattern = atts.getValue("pointCut");

            MIOCAopDefaultPointCut pointCut = new MIOCAopDefaultPointCut();
            // The pointCut attribute is required, since setPointCutPattern calls indexOf on it.
            pointCut.setPointCutPattern(pointCutPattern);

            String executionMethod = atts.getValue("executionMethod");

            String catchException = atts.getValue(CATCH_EXCEPTION);
            String runFinal = atts.getValue(RUN_FINAL);

            MIOCAopAspect aspect = new MIOCAopAspect();
            aspect.setPointCut(pointCut);
            // The action component and service come from the enclosing Aspect element; outside one
            // they are null.
            aspect.setActionComponentName(component);
            aspect.setActionServiceName(serviceName);

            List<MIOCAopAdvice> advices = new ArrayList<MIOCAopAdvice>();
            aspect.setAdvices(advices);
            aspect.setActionMethod(executionMethod);
            // type is required and compared case-sensitively; an unknown value such as "Before"
            // adds no timing advice.
            if (type.equals("before")) {
                advices.add(MIOCAopAdvice.BEFORE);
            }

            if (type.equals("after")) {
                advices.add(MIOCAopAdvice.AFTER);
            }

            if (type.equals("intercept")) {
                advices.add(MIOCAopAdvice.INTERCEPT);
            }

            if (type.equals("around")) {
                advices.add(MIOCAopAdvice.ROUND);
            }

            // Only the exact string "true" sets this flag or the catchException flag.
            if ("true".equals(runFinal)) {
                advices.add(MIOCAopAdvice.FINIAL);
            }

            if ("true".equals(catchException)) {
                advices.add(MIOCAopAdvice.CATCH_EXCEPTION);
            }


            // Component "billing" with service "Invoice" gives "billing.Invoice".
            String key = getKey(componentName, name);

            MIOCAspectManager.addAspect(key, aspect);

        }
    }

    private String getKey(String component, String serviceName) {
        String key = "";
        if (!MKernelIOCUtilities.isEmpty(component)) {
            key = component + ".";
        }
        key += serviceName;

        return key;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if ("Aspect".equals(qName)) {
            // Clearing these keeps a later Target outside any Aspect element from inheriting this
            // action service.
            serviceName = null;
            component = null;
        }
    }
}
