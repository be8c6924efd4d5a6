package com.android.tcplugins.FileSystem;

class DeferredPluginTask implements Runnable {
    final PluginFunctions owner;

    DeferredPluginTask(PluginFunctions functions) {
        owner = functions;
    }

    @Override
    public void run() {
        // Runs showAbout when the task is executed.
        owner.showAbout();
    }
}
