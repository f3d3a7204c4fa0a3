/*
 * Replacement for ksoap2 (not served by any registry here): the SOAP 1.1 envelope, written from
 * the app's calls. See README.md.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public SoapEnvelope(int version) {
    }
}
