/*
 * Sets the help activity's title to the percent, a percent sign and the text; for example, 42 and
 * file.zip give 42% file.zip.
 */
package com.dravero.tcplugins.wifitransfer;

class PercentTitleTask
        implements Runnable {
    final int percent;
    final HelpActivity activity;

    PercentTitleTask(HelpActivity activity, int percent, String text) {
        this.activity = activity;
        this.percent = percent;
        this.text = text;
    }

    final String text;

    @Override
    public void run() {
        activity.setTitle(this.percent + "% " + this.text);
    }

}
