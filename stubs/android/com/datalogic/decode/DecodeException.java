// Stand-in for com.datalogic.decode.DecodeException of the Datalogic SDK (device-provided): thrown
// when the scanner service refuses a request.
package com.datalogic.decode;

public class DecodeException extends Exception {
}
