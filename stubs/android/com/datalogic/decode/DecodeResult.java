// Stand-in for com.datalogic.decode.DecodeResult of the Datalogic SDK (device-provided): one read.
package com.datalogic.decode;

public interface DecodeResult {

    String getText();
}
