// Stand-in for the TUTK camera SDK's abort handle, which stop() uses to cut a pending bind or
// connect short. The stand-in's bind and connect return at once, so there is nothing to cut.
package com.tutk.IOTC;

public class NebulaAbort {
    public void abort() {
    }
}
