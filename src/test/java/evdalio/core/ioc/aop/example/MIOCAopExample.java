/*
 * Registers Audit as "example.audit" and loads example-aspects.xml before asking the default
 * adviser for a Greeter proxy of component "example", service "greeter". The advised greet call
 * prints advice lines next to the real call's line, while leave runs unadvised. Each class prints
 * what runs, so the console shows the advice order.
 */
package evdalio.core.ioc.aop.example;

import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.ioc.aop.common.MIOCAspectManager;
import evdalio.core.ioc.aop.common.MIOCDefaultAopAdviser;

/**
 * Example: an action service, aspects from example-aspects.xml, and a proxy whose advised call runs them.
 */
public class MIOCAopExample {

    public static class Greeter {
        public String greet(String name) {
            System.out.println("  real call: greet(" + name + ")");
            return "Hello, " + name;
        }

        public void leave() {
            System.out.println("  real call: leave()");
        }
    }

    public static class Audit {
        public void enter() {
            System.out.println("  before advice: enter()");
        }

        /**
         * Takes a String like greet's parameter, so an after advice can be handed the greeted
         * name.
         */
        public void exit(String name) {
            System.out.println("  after advice: exit(" + name + ")");
        }
    }

    public static void main(String[] args) throws Exception {
        MKernelIOCFactory.getIocContainer().registerService("example.audit", new Audit());
        MIOCAspectManager.setBusConfiguration("example-aspects.xml");
        // Caller names, caller and context are null; only the class, component and service
        // identify the aspects here.
        Greeter greeter = (Greeter) new MIOCDefaultAopAdviser().interceptCaller(null, null, null, Greeter.class, null, "example", "greeter");
        System.out.println("greet(\"World\"), advised:");
        System.out.println("  returned: " + greeter.greet("World"));
        System.out.println("leave(), not advised:");
        greeter.leave();
    }
}
