// Stand-in for the TUTK camera SDK's abort flag, which cuts a pending bind or connect short.
package com.tutk.IOTC;

public class NebulaAbort {
    private volatile boolean aborted;

    public void abort() {
        aborted = true;
    }
}
