/*
 * Process-wide defaults kept in public static fields that any code can read and reassign, so a
 * change made in one place is seen everywhere.
 */
package de.renrator.utils;

public class GlobalParameters {
    public static String mPortName = "PEN";
    public static long mSystemMask = 3567L;
    /**
     * mTagType has no initializer, so it starts at 0.
     */
    public static int mTagType;
    public static int mInterfaceType = InterfaceTypeEnum.HF;
    public static int mPage = 3;
    public static int mFunctionsTimeout = 500;
    public static int mProtocolType = ProtocolTypeEnum.Protocol_3000;
    public static int mBaudrate = 57600;
    public static int mBtConnectRetries = 3;
    public static boolean mMyD_CustomMode = false;
    public static BtSocketTypesEnum mBtSocketType = BtSocketTypesEnum.AUTO;
    public static boolean mAutoSortUhfScanUsingRSSI = false;
    }
