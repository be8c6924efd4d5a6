/*
 * Click handler that sends every click on its view to the owning about screen's openGithubPage
 * method.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class AboutClickListener implements View.OnClickListener {

    final AboutActivity activity;

    AboutClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openGithubPage();
    }
}
