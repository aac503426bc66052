package com.example.android.hess_sounds_unit_v2r5mx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Test stand-in for the Smart Cable's side of the USB connection: a bulk read on an IN endpoint
 * returns the next bytes the test made the cable send, or 0 after a short wait when there are none.
 * As on a device, the connection that claimed the interface last holds it, reads on another one
 * fail until it is released, and a read on a free interface claims it.
 */
@Implements(UsbDeviceConnection.class)
public class SmartCableConnection extends ShadowUsbDeviceConnection {

    static final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private static volatile SmartCableConnection holder;

    /** Sends a whole frame: 0x7E, length, data, checksum (255 minus the low byte of the data's sum). */
    static byte[] frame(int... data) {
        byte[] f = new byte[data.length + 3];
        int sum = 0;
        f[0] = 0x7E;
        f[1] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            f[i + 2] = (byte) data[i];
            sum += data[i];
        }
        f[f.length - 1] = (byte) (255 - (sum & 0xFF));
        return f;
    }

    /** A type-1 reading: sensing flag and the red, green, blue and clear counts, high byte first. */
    static byte[] reading(boolean sensing, int red, int green, int blue, int clear) {
        return frame(1, sensing ? 1 : 0, 0, red >> 8, red & 0xFF, green >> 8, green & 0xFF,
                blue >> 8, blue & 0xFF, clear >> 8, clear & 0xFF);
    }

    static void reset() {
        sent.clear();
        holder = null;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        synchronized (sent) {
            holder = this;
        }
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        synchronized (sent) {
            if (holder == this) {
                holder = null;
            }
        }
        return super.releaseInterface(intf);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        try {
            byte[] bytes;
            synchronized (sent) {
                if (holder == null) {
                    holder = this;
                }
                if (holder != this) {
                    sent.wait(20);
                    return -1;
                }
                bytes = sent.poll(20, TimeUnit.MILLISECONDS);
            }
            if (bytes == null) {
                return 0;
            }
            System.arraycopy(bytes, 0, buffer, 0, bytes.length);
            return bytes.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
