// Stand-in for the TUTK camera SDK's Nebula client calls. No camera is there: a client context
// can be made, but binding to a device fails.
package com.tutk.IOTC;

public class NebulaAPIs {
    public static final int NEBULA_ER_NO_DEVICE = -1;
    private static long nextContext = 1;

    public static int Nebula_Initialize() {
        return 0;
    }

    public static int Nebula_DeInitialize() {
        return 0;
    }

    public static synchronized int Nebula_Client_New(String udid, long[] clientCtx) {
        clientCtx[0] = nextContext++;
        return 0;
    }

    public static int Nebula_Client_Bind(long clientCtx, String pinCode, String[] bindInfo, int timeoutMs, NebulaAbort abort) {
        return NEBULA_ER_NO_DEVICE;
    }

    public static String Nebula_Client_To_String(long clientCtx) {
        return "{\"client\":" + clientCtx + "}";
    }

    public static int Nebula_Client_Delete(long clientCtx) {
        return 0;
    }
}
