/*
 * Stand-in for the USB camera driver's device filter, which no registry serves: written from its
 * callers. It reads the <usb-device> elements of an XML resource and matches attached devices.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {

    /** -1 matches any value. */
    private final int mVendorId, mProductId, mClass, mSubclass, mProtocol;

    private DeviceFilter(int vendorId, int productId, int clasz, int subclass, int protocol) {
        mVendorId = vendorId;
        mProductId = productId;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
    }

    /**
     * The filters of a device_filter style XML resource, in their order there.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // Only the five numeric attributes are read. The driver's filter also reads
                    // the manufacturer, product and serial attributes and an exclude flag, which
                    // this stub drops, so such entries match more devices here.
                    filters.add(new DeviceFilter(attribute(parser, "vendor-id"), attribute(parser, "product-id"),
                            attribute(parser, "class"), attribute(parser, "subclass"), attribute(parser, "protocol")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable device filter", e);
        }
        return filters;
    }

    private static int attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    private boolean matches(int clasz, int subclass, int protocol) {
        return (mClass == -1 || mClass == clasz) && (mSubclass == -1 || mSubclass == subclass)
                && (mProtocol == -1 || mProtocol == protocol);
    }

    /**
     * The class fields match the device's own class or one of its interfaces'.
     */
    public boolean matches(UsbDevice device) {
        if ((mVendorId != -1 && device.getVendorId() != mVendorId)
                || (mProductId != -1 && device.getProductId() != mProductId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
