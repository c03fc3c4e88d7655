/*
 * Initializes the USB serial manager with the application as soon as the process starts.
 */
package com.example.huichang_result;

import android.app.Application;

import app.usb.UsbSerialManager;

public class HuichangApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UsbSerialManager.getInstance().init(this);
    }
}
