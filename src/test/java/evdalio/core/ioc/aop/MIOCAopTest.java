/*
 * Exercises the container, aspect loading from aop-test.xml and from inline XML, point cuts, and
 * both advisers, mostly through Shop proxies made under different service names. Shop, Recorder
 * and Ledger append to the shared log, and tests compare its order. A handler on the TraceProducer
 * logger collects records into traces for checking warnings and errors. The container, registered
 * services, loaded aspects and singletons persist across tests; only log and traces are cleared
 * before each one.
 */
package evdalio.core.ioc.aop;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import evdalio.core.ioc.MKernelIOCContainer;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.ioc.aop.common.MIOCAnnotationAopAdviser;
import evdalio.core.ioc.aop.common.MIOCAopDefaultPointCut;
import evdalio.core.ioc.aop.common.MIOCAopDispatcherDefaultImpl;
import evdalio.core.ioc.aop.common.MIOCAspectManager;
import evdalio.core.ioc.aop.common.MIOCDefaultAopAdviser;
import evdalio.core.ioc.aop.meta.MIOCAopAdvice;
import evdalio.core.ioc.aop.meta.MIOCAopAspect;
import evdalio.core.trace.TraceProducer;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the library, through the container, aspects from aop-test.xml and the advisers.
 */
public class MIOCAopTest {

    /**
     * Static so the static nested classes can append to it; the order of entries is what tests
     * assert.
     */
    static List<String> log = new ArrayList<String>();
    static List<LogRecord> traces = new ArrayList<LogRecord>();
    static Recorder recorder = new Recorder();
    static MKernelIOCContainer container = MKernelIOCFactory.getIocContainer();

    @BeforeClass
    public static void loadAspects() {
        // Registered under dotted names. The annotation test names component "test" and service
        // "recorder" and then sees Recorder.begin run, so the two forms reach the same object.
        container.registerService("test.recorder", recorder);
        container.registerService("test.warehouse", new Warehouse());
        // Supplies the aspects for the services order, stock, till, counter, alarm and quiet that
        // proxy() uses below.
        MIOCAspectManager.setBusConfiguration("aop-test.xml");
        Logger logger = Logger.getLogger(TraceProducer.class.getName());
        // Parent handlers are off so records skip the console; the added handler keeps every
        // record for assertTraced.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                traces.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @Before
    public void clear() {
        // Only these lists reset; services, aspects, singletons and recorder.target carry over
        // between tests.
        log.clear();
        traces.clear();
    }

    @Test
    public void containerFindsServicesAndInjectsThemIntoManagedBeans() {
        assertSame(container, MKernelIOCFactory.getIocContainer());
        container.registerService("test.value", "value");
        assertEquals("value", container.getService("test.value"));
        Holder holder = (Holder) container.getManagedBean(Holder.class, true);
        assertSame(holder, container.getManagedBean(Holder.class, true));
        // A non-singleton request bypasses the cache and builds a new instance.
        assertNotSame(holder, container.getManagedBean(Holder.class, false));
        // Holder's setter is filled because the dispatcher was registered before this bean was
        // built.
        assertTrue(holder.dispatcher instanceof MIOCAopDispatcherDefaultImpl);
        assertSame(container.getService(MIOCComponentManifest.COMPONENT_NAME), holder.dispatcher);
    }

    @Test
    public void xmlRegistersTargetAndDelegationAspects() {
        // The first aspect's Target gives service "sample" around advice with catch and final. The
        // second has a targetService and no Target, which makes it a delegation aspect for
        // "mirror" toward component "c". The empty component attribute is looked up below as null.
        MIOCAspectManager.registerEventConfiguration(new ByteArrayInputStream(("<Aspects><Aspect component=\"\" service=\"act\">"
                + "<Target component=\"\" service=\"sample\" type=\"around\" pointCut=\"go*\" executionMethod=\"run\" catchException=\"true\" runFinal=\"true\"/>"
                + "</Aspect><Aspect component=\"c\" service=\"act\" targetService=\"mirror\"/></Aspects>").getBytes()));
        MIOCAopAspect aspect = MIOCAspectManager.getAopAspects(null, "sample").get(0);
        // type="around", catchException and runFinal map to these three advices in exactly this
        // order.
        assertEquals(Arrays.asList(MIOCAopAdvice.ROUND, MIOCAopAdvice.FINIAL, MIOCAopAdvice.CATCH_EXCEPTION), aspect.getAdvices());
        assertEquals("act", aspect.getActionServiceName());
        assertEquals("run", aspect.getActionMethod());
        assertTrue(aspect.getPointCut().canExecute("going"));
        MIOCAopAspect delegation = MIOCAspectManager.getAopAspects(null, "mirror").get(0);
        assertEquals("c", delegation.getActionComponentName());
        assertEquals(MIOCConstantAttribute.DELEGATION, delegation.getActionMethod());
        // aop-test.xml gives component shop, service order six aspects, and the inline XML adds
        // none to them.
        assertEquals(6, MIOCAspectManager.getAopAspects("shop", "order").size());
    }

    @Test
    public void proxyRunsOnlyMatchedMethodsThroughTheDispatcher() throws Exception {
        Shop shop = proxy("order");
        // The proxy is a generated subclass. name() is not advised, so only the real call logs.
        assertNotSame(Shop.class, shop.getClass());
        assertEquals("shop", shop.name());
        assertEquals(Arrays.asList("name"), log);
        // Component "plain" has no aspects for "order", so place runs bare: "place book" with no
        // "begin".
        Shop plain = (Shop) new MIOCDefaultAopAdviser().interceptCaller("caller", "client", null, Shop.class, null, "plain", "order");
        plain.place("book");
        assertEquals(Arrays.asList("name", "place book"), log);
    }

    @Test
    public void beforeAfterAndAroundAdviceRunAroundTheRealCall() throws Exception {
        Shop shop = proxy("order");
        assertEquals("book", shop.place("book"));
        shop.pay();
        // For place: before logs "begin", then the real call, then after advices get the argument
        // ("end book") and the argument plus the result ("receipt book book"). For pay: around
        // advice logs "note" on both sides.
        assertEquals(Arrays.asList("begin", "place book", "end book", "receipt book book", "note", "pay", "note"), log);
    }

    @Test
    public void interceptAdviceReplacesTheRealCall() throws Exception {
        // Intercept advice returns Recorder.price's value; Shop.price's "real" is never produced.
        assertEquals("intercepted book", proxy("order").price("book"));
    }

    @Test
    public void delegationCallsTheSameNamedMethodOrTracesItsAbsence() throws Exception {
        // "stock" delegates to test.warehouse. The overload is chosen by the arguments: one
        // argument gives "stored book", two give "stored 2 book". Warehouse has no name(), so null
        // comes back, the real Shop.name never runs, and a warning is traced.
        Shop stock = proxy("stock");
        assertEquals("stored book", stock.place("book"));
        assertEquals("stored 2 book", stock.place("book", 2));
        assertNull(stock.name());
        assertTrue(log.isEmpty());
        assertTraced(Level.WARNING, "Method name is not found");
    }

    @Test
    public void failingRealCallGoesToCatchExceptionAspectsOnceOrToTheCaller() throws Exception {
        Shop till = proxy("till");
        // sell logs "begin" before its real call. refund throws, the catch-exception aspect logs
        // "caught" once, and null comes back instead of the exception.
        assertEquals("sold", till.sell());
        assertNull(till.refund());
        assertEquals(Arrays.asList("begin", "sell", "caught"), log);
        try {
            // The order service has no catch aspect for soldOut, so the original exception reaches
            // the caller unchanged.
            proxy("order").soldOut();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("sold out", e.getMessage());
        }
    }

    @Test
    public void finalAspectRunsAfterTheCallWithArgumentsAndResult() throws Exception {
        // Final advice receives both arguments and the result: 2 + 3 = 5 gives "tally 2 3 5".
        assertEquals(5, proxy("counter").add(2, 3));
        assertEquals(Arrays.asList("tally 2 3 5"), log);
    }

    @Test
    public void pointCutMatchesNamesPatternsAndLists() {
        MIOCAopDefaultPointCut exact = new MIOCAopDefaultPointCut();
        exact.setPointCutPattern("save");
        assertTrue(exact.canExecute("save"));
        // A pattern with no wildcards must equal the whole name.
        assertFalse(exact.canExecute("saveAll"));
        MIOCAopDefaultPointCut pattern = new MIOCAopDefaultPointCut();
        pattern.setPointCutPattern("get?d*");
        assertTrue(pattern.canExecute("getId"));
        assertTrue(pattern.canExecute("getIdentity"));
        // "?" needs exactly one character, and the match covers the whole name: "getd" lacks that
        // character and "xgetId" has a prefix.
        assertFalse(pattern.canExecute("getd"));
        assertFalse(pattern.canExecute("xgetId"));
        MIOCAopDefaultPointCut list = new MIOCAopDefaultPointCut();
        // A list matches when any one entry matches.
        list.setPointCutPatterns(new String[]{"load", "find*"});
        assertTrue(list.canExecute("load"));
        assertTrue(list.canExecute("findAll"));
        assertFalse(list.canExecute("save"));
    }

    @Test
    public void annotationAdviserAppliesTheLoadersAspects() throws Exception {
        // Maps @Audited to the loader service, so classes bearing it draw their aspects from that
        // loader.
        container.getAdviserRepository().put(Audited.class.getName(), "test.auditLoader");
        container.registerService("test.auditLoader", new MIOCAspectLoader() {
            // Ignores its arguments and returns one before-aspect that calls test.recorder's begin
            // for post.
            public List<MIOCAopAspect> getAopAspects(String componentName, String serviceName) {
                MIOCAopDefaultPointCut pointCut = new MIOCAopDefaultPointCut();
                pointCut.setPointCutPatterns(new String[]{"post"});
                MIOCAopAspect aspect = new MIOCAopAspect();
                aspect.setPointCut(pointCut);
                aspect.setActionComponentName("test");
                aspect.setActionServiceName("recorder");
                aspect.setActionMethod("begin");
                aspect.setAdvices(Arrays.asList(MIOCAopAdvice.BEFORE));
                return Arrays.asList(aspect);
            }
        });
        MIOCAnnotationAopAdviser adviser = new MIOCAnnotationAopAdviser();
        Ledger ledger = (Ledger) adviser.interceptCaller("caller", "client", null, Ledger.class, null, "books", "ledger");
        assertEquals("posted", ledger.post());
        assertEquals(Arrays.asList("begin", "post"), log);
        // Shop lacks @Audited; the test checks only that the adviser still hands back a Shop.
        assertTrue(adviser.interceptCaller("caller", "client", null, Shop.class, null, "archive", "ledger") instanceof Shop);
    }

    @Test
    public void actionContextIsGivenTheProxiedObject() throws Exception {
        Shop shop = proxy("order");
        shop.place("pen");
        // Recorder implements MIOCAopActionContext, so it is given the proxy itself, not a
        // separate Shop.
        assertSame(shop, recorder.target);
    }

    @Test
    public void failingActionIsTracedWithItsStackAndReachesTheCallerUnlessCaught() throws Exception {
        try {
            // alarm's failing action stops ring: the real call never logs, and the exception
            // reaches the caller with "boom" as root cause. A SEVERE trace carries the stack frame
            // of explode.
            proxy("alarm").ring();
            fail();
        } catch (Exception e) {
            assertEquals("boom", ExceptionUtils.getRootCause(e).getMessage());
            assertTraced(Level.SEVERE, "at " + Recorder.class.getName() + ".explode");
        }
        assertEquals(Arrays.asList(), log);
        // quiet's failing action is only traced, so ring still runs and returns its value.
        assertEquals("rang", proxy("quiet").ring());
        assertEquals(Arrays.asList("ring"), log);
        assertTraced(Level.SEVERE, "boom");
    }

    @Test
    public void missingActionMethodIsTracedAsAWarning() throws Exception {
        // The action method "absent" does not exist on the action service; only a warning is
        // traced, and the real result returns.
        assertEquals("snoozed", proxy("alarm").snooze());
        assertTraced(Level.WARNING, "Method absent is not found");
    }

    /**
     * Every proxy here is a Shop under component "shop", so the service name alone selects the
     * aspects; caller and context are null.
     */
    private static Shop proxy(String serviceName) throws Exception {
        return (Shop) new MIOCDefaultAopAdviser().interceptCaller("caller", "client", null, Shop.class, null, "shop", serviceName);
    }

    /**
     * Passes on the first record at this exact level whose message contains the text; otherwise
     * the test fails.
     */
    private static void assertTraced(Level level, String text) {
        for (LogRecord record : traces) {
            if (record.getLevel() == level && record.getMessage().contains(text)) {
                return;
            }
        }
        fail(text + " is not traced at " + level);
    }

    /**
     * Methods log when their real body runs, which shows whether advice ran instead of, before or
     * after it.
     */
    public static class Shop {
        public String name() {
            log.add("name");
            return "shop";
        }

        public String place(String item) {
            log.add("place " + item);
            return item;
        }

        public String place(String item, int count) {
            return item;
        }

        public void pay() {
            log.add("pay");
        }

        public String price(String item) {
            return "real";
        }

        public void soldOut() {
            throw new IllegalStateException("sold out");
        }

        public String sell() {
            log.add("sell");
            return "sold";
        }

        public String refund() {
            throw new IllegalStateException("no refund");
        }

        public int add(int a, int b) {
            return a + b;
        }

        public String ring() {
            log.add("ring");
            return "rang";
        }

        public String snooze() {
            return "snoozed";
        }
    }

    /**
     * Action service for the aspects: each method logs so the advice order shows. explode throws
     * for the failure tests.
     */
    public static class Recorder implements MIOCAopActionContext {
        Object target;

        public void setTargetObject(Object targetObj) {
            target = targetObj;
        }

        public void begin() {
            log.add("begin");
        }

        public void end(String item) {
            log.add("end " + item);
        }

        public void receipt(String item, String result) {
            log.add("receipt " + item + " " + result);
        }

        public void note() {
            log.add("note");
        }

        public String price(String item) {
            return "intercepted " + item;
        }

        public void caught() {
            log.add("caught");
        }

        public void tally(int a, int b, int result) {
            log.add("tally " + a + " " + b + " " + result);
        }

        public void explode() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Delegation target whose place overloads share Shop's signatures but return different text.
     */
    public static class Warehouse {
        public String place(String item) {
            return "stored " + item;
        }

        public String place(String item, int count) {
            return "stored " + count + " " + item;
        }
    }

    /**
     * The setter's parameter type, not its name, decides which service it receives.
     */
    public static class Holder {
        Object dispatcher;

        public void setAopDispatcher(MIOCAopDispatcher aopDispatcher) {
            dispatcher = aopDispatcher;
        }
    }

    /**
     * Runtime retention keeps the annotation visible to reflection while the program runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Audited {
    }

    @Audited
    public static class Ledger {
        public String post() {
            log.add("post");
            return "posted";
        }
    }
}
