package com.example.android.hess_sounds_unit_v2r5mx;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Iterator;

/*

USB handling of the activity: starting and stopping the USB serial connection,
finding attached devices, and the background loop that reads framed bytes from
the device and passes complete frames to the UI.

*/

public class hess_unit_main_activity extends ActionBarActivity {

    /**
     * This is the intent requestPermission uses to report the user's answer.
     */
    private PendingIntent mPermissionIntent;

    private UsbManager mManager = null;
    private UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEndpoint = null;
    boolean UsbDeviceHasPermission = false;

    private Thread mUsbThread;
    private String accessoryName = "Unknown USB Smart Cable";

    private int  ByteBufferIndex = 0;
    private int  frameInProcessDataLength = 0;

    private int gatewayFound = 0;

    private int extraVendorID = 0;
    private int extraProductID = 0;

    private boolean forceClaim = true;
    private boolean mStopLoop = true;
    private boolean completeMessage = false;

    private boolean frameInProcess = false;

    private UsbSerialRunnable mLoop;

    private void startUSBConnection() {

        try {

            // Any failure to find or recolour the toolbar title is ignored.
            TextView tv = (TextView) findViewById(R.id.toolbar_title);
            tv.setTextColor(Color.WHITE);

        } catch (Exception e) {}

        // only connect once Android has granted access to the device
        if ( UsbDeviceHasPermission ) {

            // initialize the interface and the endpoint
            mInterface = mDevice.getInterface(0);
            mEndpoint = mInterface.getEndpoint(0);

            // initialize the connection to the USB host
            mConnection = mManager.openDevice(mDevice);
            //      UsbDeviceConnection.claimInterface(Interface,force) - Claims exclusive access to a UsbInterface.
            if ( mConnection != null ) {
                mConnection.claimInterface(mInterface, forceClaim);
            }

            // check that the device could be opened
            if  ( mConnection != null ) {

                boolean didclaim;
                // make sure we can claim the usb interface
                // UsbDeviceConnection.claimInterface(Interface,force) - Claims exclusive access to a UsbInterface.
                didclaim =  mConnection.claimInterface(mInterface, false);
                if ( didclaim ) {

                    // do the thread stuff now...
                    mStopLoop = false;
                    // mStopLoop must be false before the thread starts, or run() would fall
                    // straight through its loop.
                    mLoop = new UsbSerialRunnable();
                    mUsbThread = new Thread(mLoop);
                    mUsbThread.start();
                    if ( mConnection != null ) {
                        Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_Attached), Toast.LENGTH_SHORT).show();
                    }
                } else  {
                    // OOPS... can't claim the usb for some reason
                    Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedClaim), Toast.LENGTH_SHORT).show();
                    mConnection.close();


                }
            } else {

                Toast.makeText(getBaseContext(), accessoryName + getResources().getString(R.string.USB_FailedOpen), Toast.LENGTH_SHORT).show();

            }
        }
    }

    private void stopUSBConnection() {
        try {

            TextView tv = (TextView) findViewById(R.id.toolbar_title);
            tv.setTextColor(Color.WHITE);

        } catch (Exception e) {}

        // This flag tells the reader thread to leave its loops, clearing the frame state as it
        // goes.
        mStopLoop = true;

        ByteBufferIndex = 0;
        completeMessage = false;

        // close the connection
        if ( mDevice != null ) {
            mDevice = null;
        }
        if (mConnection != null) {
            // The interface is released before it is nulled and before the connection is closed.
            mConnection.releaseInterface(mInterface);
            if ( mInterface != null ) {
                mInterface = null;
            }
            mConnection.close();
            mConnection = null;
        }
    }

    private void enumerateUSBdevices() {

        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // there is a USB device
        if( deviceIterator.hasNext() ){

            UsbDevice device;

            // gatewayFound is reset only when at least one device is attached; with an empty list
            // it keeps its previous value.
            gatewayFound = 0;

            while( deviceIterator.hasNext() ) {

                device = deviceIterator.next();

                Integer VendorID = device.getVendorId();
                Integer ProductID = device.getProductId();

                // Only these fixed vendor/product pairs, plus the optional extra pair, lead to a
                // permission request.
                if ( VendorID == 0x2341 && ProductID == 0x0043) {
                    gatewayFound = 1;
                }
                if ( VendorID == 9114 && ProductID == 32782) {
                    gatewayFound = 1;
                }
                // A zero in either extra ID turns the extra pair off.
                if ( extraVendorID > 0 && extraProductID > 0 && VendorID == extraVendorID && ProductID == extraProductID) {
                    // This is the extra vendor/product ID pair
                    gatewayFound = 1;
                }

                if ( gatewayFound > 0) {

                    // we found an appropriate USB device

                    // set the accessory name
                    accessoryName = getResources().getString(R.string.USB_USBSmartCable);
                    // request permission from Android
                    mManager.requestPermission(device, mPermissionIntent);

                } else {
                    // A device that does not match is only reported to the user, never opened.
                    Toast.makeText(getBaseContext(),  "Found: " + VendorID +"/" + ProductID, Toast.LENGTH_LONG).show();
                }
            }

            if ( gatewayFound == 0) {
            }

        }
    }


    /**
     * This runnable is the reader thread: it configures the serial line once, then reads bulk data
     * and assembles framed messages.
     */
    private class UsbSerialRunnable implements Runnable {

        @SuppressLint("HandlerLeak")
        Handler usbSerialHandler = new Handler() {
            @Override
            public void handleMessage(Message theMsg) {
            }
        };

        @Override
        public void run() {

            // A one-byte length caps a frame at 1+1+255+1 = 258 bytes, well inside this buffer.
            byte[] ByteBuffer = new byte[4096];

            // TIMEOUT: 0: wait for ever
            int TIMEOUT = 0;

            UsbEndpoint epIN = null;
            int lenTransferred = 0;

            // The endpoint search and the serial line setup run only for a matched device;
            // otherwise epIN stays null and no bulk read is issued. The setup uses CDC class
            // requests (type 0x21): 0x22 sets DTR/RTS and 0x20 sets line coding. The line coding
            // is a little-endian rate of 0x2580 = 9600, then stop bits 0 (one), parity 0 (none)
            // and 8 data bits.
            if ( 1 == gatewayFound ) {

                // lets retrieve the endpoints from the usb device

                // loop thru all of the device interfaces
                for (int i = 0; i < mDevice.getInterfaceCount(); i++) {

                    // loop thru all of the endpoints for this interface
                    for (int e = 0; e < mDevice.getInterface(i).getEndpointCount(); e++)  {

                        // set epIN to the incoming bulk endpoint
                        if  ( (mDevice.getInterface(i).getEndpoint(e).getType()) ==  UsbConstants.USB_ENDPOINT_XFER_BULK) {

                            if  ( (mDevice.getInterface(i).getEndpoint(e).getDirection()) ==  UsbConstants.USB_DIR_IN) {

                                // If several interfaces offer a bulk IN endpoint, the last one
                                // found is used.
                                epIN =  mDevice.getInterface(i).getEndpoint(e);
                            }
                            mDevice.getInterface(i);
                        } else {

                            UsbInterface uI = mDevice.getInterface(i);
                            UsbEndpoint uE = uI.getEndpoint(e);

                        }
                    }
                }

                    // Disable DTR, RTS
                    mConnection.controlTransfer( 33,  34, 0, 0,                             null, 0, 0);

                     // Set line coding: 9600 baud, 8 data bits
                    mConnection.controlTransfer( 33,  32, 0, 0, new byte[] { (byte) 0x80,0x25,0x00,0x00,0x00,0x00,0x08 }, 7, 0);

                     // Enable DTR
                    mConnection.controlTransfer( 33,  34, 0x1 , 0,                          null, 0, 0);


            }

            // the main loop for the usb serial runnable
            while ( ! mStopLoop ) {

                while ( ! mStopLoop ) {

                    int i;

                    if  ( completeMessage ) {

                        if ( completeMessage ) {

                            int  checksum = 0;
                            int  testchecksum = 0;

                            // ByteBufferIndex is not advanced past the checksum, so the whole
                            // frame is N+3 bytes: delimiter, length, data and checksum. With N=2
                            // that is 5 bytes.
                            byte[] transferBytes = new byte[ ByteBufferIndex + 1 ];

                            for (i = 0; i < ByteBufferIndex + 1; i++) {
                                // Interrupted because the loop was stopped
                                if  (mStopLoop ) {
                                    // Every way out of the reader resets the frame state, so a
                                    // restarted reader begins by scanning for a delimiter.
                                    ByteBufferIndex = 0;
                                    completeMessage = false;
                                    frameInProcess = false;
                                    return;
                                }

                                // Only the data bytes, indices 2 to N+1, are summed. The checksum
                                // byte at N+2 must equal 0xFF minus the low byte of that sum; for
                                // example, data 0x10,0x20 sums to 0x30 and needs 0xCF.
                                if ( i > 1 && i < frameInProcessDataLength + 2) {
                                    int checksumByte = ByteBuffer[i] & 0x0ff;
                                    checksum = checksum + checksumByte;
                                }

                                transferBytes[i] = ByteBuffer[i];
                            }

                            // see if the checksum is valid...
                            if ( ((testchecksum = (0x0ff - (checksum & 0x0ff))) == (transferBytes[ frameInProcessDataLength + 2] & 0x0ff))) {

                                // Frames are passed on whole, delimiter and checksum included,
                                // under the key "uiKey". Frames whose checksum does not match are
                                // dropped without notice.
                                Bundle uiBundle = new Bundle();
                                uiBundle.putByteArray("uiKey",transferBytes);

                                Message uiMsg = Message.obtain();
                                uiMsg.setData(uiBundle);

                                uiHandler.sendMessage(uiMsg);

                            }

                            // Only indices below ByteBufferIndex are cleared; ByteBufferIndex
                            // itself is reset to 0 by the next 0x7E.
                            for (i = 0; i < ByteBufferIndex; i++) {
                                // Interrupted because the loop was stopped
                                if  (mStopLoop ) {
                                    ByteBufferIndex = 0;
                                    completeMessage = false;
                                    frameInProcess = false;
                                    return;
                                } else {
                                    ByteBuffer[i] = 0;
                                }
                            }
                            completeMessage = false;
                            frameInProcess = false;
                        }

                    } else {
                        byte[] receivedBytes = new byte[4096];
                        lenTransferred = 0;
                        if ( (epIN != null) && ( mConnection != null)) {
                            lenTransferred = mConnection.bulkTransfer(epIN, receivedBytes, receivedBytes.length, TIMEOUT);
                        }

                        // A zero or negative result from bulkTransfer means nothing is parsed, and
                        // the loop simply reads again.
                        if (lenTransferred > 0) {

                            for (i = 0; i < lenTransferred; i++) {
                                // Interrupted because the loop was stopped
                                if  (mStopLoop ) {
                                    ByteBufferIndex = 0;
                                    completeMessage = false;
                                    frameInProcess = false;
                                    return;
                                }


                                if (frameInProcess) {

                                    // In a frame, index 1 holds the length N, indices 2 to N+1
                                    // hold data, and the byte arriving at index N+2 is the
                                    // checksum and completes the frame. Any bytes left in this
                                    // read after the checksum are not examined.
                                    if (ByteBufferIndex > frameInProcessDataLength + 1) {
                                        ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                        completeMessage = true;
                                        break;
                                    } else {
                                        if (ByteBufferIndex > 1 && ByteBufferIndex < frameInProcessDataLength + 2) {
                                            ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                            ByteBufferIndex++;
                                        }
                                    }


                                    //if message length buffer byte...
                                    if (ByteBufferIndex == 1) {
                                        // set the setMessageDataLength
                                        ByteBuffer[ByteBufferIndex] = receivedBytes[i];

                                        ByteBufferIndex++;

                                        // The mask turns the signed byte into 0..255, so byte -1
                                        // becomes length 255.
                                        frameInProcessDataLength = 0x0ff & ByteBuffer[1];
                                        if (frameInProcessDataLength > 4096) {
                                            frameInProcessDataLength = 0;
                                            frameInProcess = false;
                                        }


                                    }
                                }

                                // Check for begin message delimeter
                                if ((receivedBytes[i] & 0x0ff) == 0x07e) {

                                    // A 0x7E inside a running frame is kept as ordinary data and
                                    // does not restart the frame.
                                    if (frameInProcess) {
                                        continue;
                                    }

                                    // Bytes that arrive while no frame is in progress are dropped
                                    // until a 0x7E delimiter starts a new one.
                                    ByteBufferIndex = 0;
                                    frameInProcess = true;

                                    ByteBuffer[ByteBufferIndex] = receivedBytes[i];
                                    ByteBufferIndex++;

                                }
                            }
                        }


                    }

                }

            }

            ByteBufferIndex = 0;
            completeMessage = false;
            frameInProcess = false;
        }
    }

}
