// Stand-in for the TUTK camera SDK's IOTC session calls. No camera is there, so no session opens.
package com.tutk.IOTC;

public class IOTCAPIs {
    public static final int IOTC_ER_NO_DEVICE = -1;

    public static int IOTC_Initialize2(int udpPort) {
        return 0;
    }

    public static int IOTC_DeInitialize() {
        return 0;
    }

    public static int IOTC_Client_Connect_By_Nebula(long clientCtx, String amToken, String realm, int timeoutMs, NebulaAbort abort) {
        return IOTC_ER_NO_DEVICE;
    }

    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        return IOTC_ER_NO_DEVICE;
    }

    public static void IOTC_Session_Close(int sid) {
    }
}
