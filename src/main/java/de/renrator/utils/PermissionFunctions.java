package de.renrator.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Function helper class for permissions **/
public class PermissionFunctions {

    /** Get the necessary Android permissions to use the given _portType
     * @param _appContext The application context. Helpful to check present permissions
     * @param _portType The type of the port to communicate with the reader
     * @return Array of permissions that still need to be granted
     */
    public static String[] getNeededPermissions(Context _appContext, int _portType) {

        // Returns only permissions not yet granted. An empty array means nothing to request, as it
        // always is for unlisted port types.
        List<String> result = new ArrayList<>();

        //Based on port type, add required permissions
        switch (_portType) {

            case 2:
            case 5:

                // Below API 23, permissions are granted at install and checkSelfPermission is
                // unavailable, so nothing is added.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    // ACCESS_FINE_LOCATION required for ble scan
                    String permissionLocation = "android.permission.ACCESS_FINE_LOCATION";
                    int grantResult = _appContext.checkSelfPermission(permissionLocation);
                    // 0 is PackageManager.PERMISSION_GRANTED; any other result means the
                    // permission is still needed.
                    if (grantResult != 0) {
                        result.add(permissionLocation);
                    }

                    // From API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions,
                    // requested in addition to location.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                        // Android 12+ requires "Nearby devices permissions" for BT
                        permissionLocation = "android.permission.BLUETOOTH_CONNECT";
                        grantResult = _appContext.checkSelfPermission(permissionLocation);
                        if (grantResult != 0) {
                            result.add(permissionLocation);
                        }

                        permissionLocation = "android.permission.BLUETOOTH_SCAN";
                        grantResult = _appContext.checkSelfPermission(permissionLocation);
                        if (grantResult != 0) {
                            result.add(permissionLocation);
                        }
                    }
                }

                break;

            case 6:

                // Port type 6 needs no location permission; below API 31 nothing is returned for
                // it.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                    // Android 12+ requires "Nearby devices permissions" for BT
                    String permissionLocation = "android.permission.BLUETOOTH_CONNECT";
                    int grantResult = _appContext.checkSelfPermission(permissionLocation);
                    if (grantResult != 0) {
                        result.add(permissionLocation);
                    }

                    permissionLocation = "android.permission.BLUETOOTH_SCAN";
                    grantResult = _appContext.checkSelfPermission(permissionLocation);
                    if (grantResult != 0) {
                        result.add(permissionLocation);
                    }
                }

                break;
        }

        return result.toArray(new String[0]);
    }

}
