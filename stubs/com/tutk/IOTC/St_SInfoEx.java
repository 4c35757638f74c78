// Stand-in for the TUTK camera SDK's session information.
package com.tutk.IOTC;

public class St_SInfoEx {
    public String RemoteIP;
    public int RemotePort;
    public int Mode;
    public int VID;
    public int PID;
    public int GID;
    public int IOTCVersion;
    public int RemoteNatType;
    public int isSecure;
}
