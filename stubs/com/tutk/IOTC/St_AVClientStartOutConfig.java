// Stand-in for what the TUTK camera SDK reports of a started AV client.
package com.tutk.IOTC;

public class St_AVClientStartOutConfig {
    public int resend;
    public int two_way_streaming;
}
