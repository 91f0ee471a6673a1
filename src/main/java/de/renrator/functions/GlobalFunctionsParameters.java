package de.renrator.functions;

/*******************************************************************************
 * Used as global functions parameters
 *******************************************************************************/
public class GlobalFunctionsParameters {

    // - Interface type
    private static int interfaceType = 1356;

    /**
     * All values in this class are static and process-wide, so any setter changes them for every
     * caller. Setters do no validation.
     */
    public static void setInterfaceType(int _newInterfaceType) {
        interfaceType = _newInterfaceType;
    }
    public static int getInterfaceType() { return interfaceType; }



    // - System mask
    private static long systemMask = 3567L;

    public static void setSystemMask(long _newSystemMask) {
        systemMask = _newSystemMask;
    }
    public static long getSystemMask() {
        return systemMask;
    }


    // - Page
    private static int page = 3;

    public static void setPage(int _newPage) {
        page = _newPage;
    }
    public static int getPage() {
        return page;
    }



    // - Functions timeout
    private static int functionsTimeout = 500;

    /**
     * Set the timeout for every function
     *
     * @param _functionsTimeoutMilliseconds - timeout in milliseconds
     */
    public static void setFunctionsTimeout(int _functionsTimeoutMilliseconds) {
        // Stored as given; zero or negative values are not rejected.
        functionsTimeout = _functionsTimeoutMilliseconds;
    }

    /**
     * Get the timeout for every function
     *
     * @return -  the timeout in milliseconds
     */
    public static int getFunctionsTimeout() {
        return functionsTimeout;
    }



    // - Protocol type
    private static int protocolType = 3;

    /**
     * Protected, so only this package or subclasses can change the protocol type, while anyone can
     * read it.
     */
    protected static void setProtocolType(int _newProtocolType) {
        protocolType = _newProtocolType;
    }
    public static int getProtocolType() { return protocolType; }


    //Tag Type
    public static int TagType;
}
