/*
 * Sets the help activity's title to 0% followed by the text, the same form PercentTitleTask uses
 * with a percent of zero.
 */
package com.dravero.tcplugins.wifitransfer;

class ProgressTitleTask
        implements Runnable {
    final HelpActivity activity;

    ProgressTitleTask(HelpActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    final String text;

    @Override
    public void run() {
        activity.setTitle("0% " + this.text);
    }

}
