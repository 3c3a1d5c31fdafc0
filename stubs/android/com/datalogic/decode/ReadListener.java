// Stand-in for com.datalogic.decode.ReadListener of the Datalogic SDK (device-provided): called
// with each barcode the scanner reads.
package com.datalogic.decode;

public interface ReadListener {

    void onRead(DecodeResult result);
}
