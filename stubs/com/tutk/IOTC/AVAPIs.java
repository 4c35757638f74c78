// Stand-in for the TUTK camera SDK's AV calls. No camera is there, so no AV client starts.
package com.tutk.IOTC;

public class AVAPIs {
    public static final int AV_ER_NO_DEVICE = -1;

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static int avDeInitialize() {
        return 0;
    }

    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        return AV_ER_NO_DEVICE;
    }

    public static void avClientSetRecvBufMaxSize(int avIndex, int maxSizeKb) {
    }

    public static int avSendJSONCtrlRequest(int avIndex, String request, String[] response, int timeoutSec) {
        return AV_ER_NO_DEVICE;
    }

    /**
     * This stub leaves buf and every out array unwritten and returns AV_ER_NO_DEVICE, unlike the
     * SDK, which fills them with a received frame and its info.
     */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrameInfoSize, int[] frameIndex) {
        return AV_ER_NO_DEVICE;
    }

    public static void avClientStop(int avIndex) {
    }
}
