package com.example.android.hess_sounds_unit_v2r5mx;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/** Test stand-in for the system's USB permission dialog: it notes each device that the app asks for. */
@Implements(UsbManager.class)
public class UsbPermissionRequests extends ShadowUsbManager {

    static final List<UsbDevice> asked = new ArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        asked.add(device);
    }
}
