// Stand-in for the TUTK camera SDK's global calls. The licence check refuses every key.
package com.tutk.IOTC;

public class TUTKGlobalAPIs {
    public static final int TUTK_ER_INVALID_LICENSE_KEY = -1;

    public static int TUTK_SDK_Set_License_Key(String licenseKey) {
        return TUTK_ER_INVALID_LICENSE_KEY;
    }

    public static int TUTK_SDK_Set_Region(TUTKRegion region) {
        return 0;
    }
}
