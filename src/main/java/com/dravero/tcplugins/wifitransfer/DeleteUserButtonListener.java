/*
 * Button handler for the delete-user confirmation. On button index 0 it removes the chosen name
 * from the "users" preferences and reloads the activity's user list. The index must still match
 * the activity's userNames array when the button is pressed.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.tcplugins.FileSystem.Utilities;

class DeleteUserButtonListener implements Utilities.OnButtonClickListener {
         final SendItemLongClickListener listener;
         final int index;

         DeleteUserButtonListener(SendItemLongClickListener listener, int index) {
                 this.listener = listener;
                 this.index = index;
                 }

         @Override
         public void onButtonClick(int which) {
                 if (which == 0) {
                         // Delete selected username from preferences
                         SharedPreferences userPrefs = listener.activity.app.getSharedPreferences("users", Context.MODE_PRIVATE);
                         SharedPreferences.Editor editor = userPrefs.edit();
                         // The preference key is the user name itself, so removing it drops that
                         // user's stored entry.
                         editor.remove(listener.activity.userNames[index]);
                         // commit writes synchronously, so loadUserList on the next line reads
                         // preferences that no longer contain the name.
                         editor.commit();
                         listener.activity.loadUserList();
                         listener.activity.privacyPolicyConfirmed = true;
                 }
         }
 }
