// Stand-in for the TUTK camera SDK's server regions.
package com.tutk.IOTC;

public enum TUTKRegion {
    REGION_CN
}
