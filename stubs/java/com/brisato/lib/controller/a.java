// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. The key-map file's format: an XML document
// <controllerKeyMap time=".." version="..">, holding <device name=".." driverType=".."> elements.
package com.brisato.lib.controller;

import android.util.Xml;

import com.brisato.lib.b_2;
import com.brisato.lib.utils.ControllerKeyMapManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class a {

    /**
     * Reads the devices, time and version into the manager, and closes the stream.
     */
    public static void parseXMLtoControllerKeyMap(InputStream in, ControllerKeyMapManager manager) throws IOException {
        List<b_2> devices = new ArrayList<>();
        try {
            XmlPullParser parser = open(in);
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("controllerKeyMap".equals(parser.getName())) {
                    manager.setTime(Long.parseLong(parser.getAttributeValue(null, "time")));
                    manager.setVersion(Integer.parseInt(parser.getAttributeValue(null, "version")));
                } else if ("device".equals(parser.getName())) {
                    devices.add(new b_2(parser.getAttributeValue(null, "name"),
                            Integer.parseInt(parser.getAttributeValue(null, "driverType"))));
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException("bad key map file", e);
        } finally {
            in.close();
        }
        manager.setDeviceList(devices);
    }

    /**
     * The map's time alone, or 0 when the file has none.
     */
    public static long getControllerKeyMapTime(InputStream in) throws Exception {
        try {
            XmlPullParser parser = open(in);
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            String time = parser.getAttributeValue(null, "time");
            return time == null ? 0 : Long.parseLong(time);
        } finally {
            in.close();
        }
    }

    private static XmlPullParser open(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        return parser;
    }
}
