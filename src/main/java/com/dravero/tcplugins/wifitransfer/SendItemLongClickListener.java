/*
 * Long-click handler for the user list in the configure dialog. It asks, through a delete message
 * box, whether to remove the user at the pressed position. The position goes to
 * DeleteUserButtonListener, which performs the removal.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.tcplugins.FileSystem.Utilities;

// Long click listener for user list.
class SendItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final WifiSendActivity activity;

		SendItemLongClickListener(WifiSendActivity activity) {
			this.activity = activity;
		}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, final int position,
			long id) {
		final ListView listView = (ListView) activity.configureDialog.findViewById(R.id.list);

		// Both the title and the message start with the delete string; the message adds the user
		// name on a new line.
		Utilities.showMessageBox(activity, activity.app, activity.getString(R.string.delete),
						activity.getString(R.string.delete) + "\n" + activity.userNames[position], 2,
						new DeleteUserButtonListener(this, position));
		// Returning false leaves the long click unconsumed.
		return false;
		}
}
