/*
 * Replacement for ksoap2 (not served by any registry here): writes the request envelope and
 * reads the reply's result with the XmlPullParser that android.util.Xml gives.
 */
package org.ksoap2.serialization;

import android.text.TextUtils;
import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * Writes the request as one string and parses a reply string, whereas ksoap2 writes through an
 * XmlSerializer and reads from an XmlPullParser that the transport supplies.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public boolean dotNet;
    private SoapObject request;
    private Object result;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The reply's result: its text, a Vector of SoapObject for a list, or null when absent or nil. */
    public Object getResponse() {
        return result;
    }

    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI)
                .append("\"><v:Body><").append(request.name);
        if (dotNet) {
            xml.append(" xmlns=\"").append(TextUtils.htmlEncode(request.namespace)).append("\"");
        }
        xml.append(">");
        for (PropertyInfo property : request.properties) {
            if (property.value == null) {
                xml.append("<").append(property.name).append(" i:nil=\"true\" />");
            } else {
                xml.append("<").append(property.name).append(">")
                        .append(TextUtils.htmlEncode(property.value.toString()))
                        .append("</").append(property.name).append(">");
            }
        }
        return xml.append("</").append(request.name).append("></v:Body></v:Envelope>").toString();
    }

    public void parse(String reply) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(reply));
            // Envelope, Body, then the operation's response element
            int depth = 0;
            while (depth < 3) {
                if (parser.next() == XmlPullParser.START_TAG) {
                    depth++;
                    if (parser.getName().equals("Fault")) {
                        // A fault becomes a plain IOException carrying the fault's text, where
                        // ksoap2 gives a SoapFault.
                        throw new IOException("SOAP fault: " + readNode(parser, "fault"));
                    }
                } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new IOException("No SOAP body in the reply");
                }
            }
            result = null;
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                result = readNode(parser, parser.getName());
                if (result instanceof SoapObject) {
                    // Any structured result becomes a Vector of its children, never the SoapObject
                    // that ksoap2 returns.
                    Vector<Object> list = new Vector<>();
                    for (PropertyInfo item : ((SoapObject) result).properties) {
                        list.add(item.value);
                    }
                    result = list;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /** Reads the element the parser stands on: its text, a SoapObject of its children, or null when nil. */
    private Object readNode(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject children = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (children == null) {
                    children = new SoapObject(parser.getNamespace(), name);
                }
                String child = parser.getName();
                Object value = readNode(parser, child);
                if (value != null) {
                    children.addProperty(child, value);
                }
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (nil) {
            return null;
        }
        // A text value comes back as a String, where ksoap2 gives a SoapPrimitive.
        return children != null ? children : text.toString();
    }
}
