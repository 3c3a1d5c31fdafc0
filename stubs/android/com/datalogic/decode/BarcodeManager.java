// Stand-in for com.datalogic.decode.BarcodeManager of the Datalogic SDK, which Datalogic scanners
// provide on the device. No scanner here: listeners are kept but no read ever reaches them.
package com.datalogic.decode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {

    private final List<ReadListener> listeners = new ArrayList<>();

    public void addReadListener(ReadListener listener) throws DecodeException {
        listeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) throws DecodeException {
        listeners.remove(listener);
    }
}
