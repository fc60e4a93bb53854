package evdalio.core.ioc;

/**
 * Holds the one IOC container, made on the first call.
 */
public class MKernelIOCFactory {

    private static MKernelIOCContainer iocContainer;

    public static synchronized MKernelIOCContainer getIocContainer() {
        if (iocContainer == null) {
            iocContainer = new MKernelIOCContainer();
        }
        return iocContainer;
    }

}
