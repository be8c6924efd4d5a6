package com.android.tcplugins.FileSystem;

class DeferredPluginTask implements Runnable {
    final PluginFunctions owner;

    DeferredPluginTask(PluginFunctions functions) {
        owner = functions;
    }

    @Override
    public void run() {
        // Runs openAbout when the task is executed.
        owner.openAbout();
    }
}
