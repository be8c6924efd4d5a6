/*
 * Binder handed to bound clients; it returns the operation service instance given at construction.
 */
package com.dravero.tcplugins.wifitransfer;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final FileOperationService service;

    public ServiceBinder(FileOperationService service) {
        super();
        this.service = service;
    }

    public FileOperationService getService() {
        return this.service;
    }
}
