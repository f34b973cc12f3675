/*
 * Shows a dialog for changing the password, with a drop-down edit field backed by the password
 * manager and with deletion turned off. The back button and outside touches do not close it. OK
 * sends the address of the chosen or typed entry to LampManager.changePassword, and Cancel only
 * dismisses.
 */
package com.telroto.lightcontrol.view;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DropEditText;

public class PasswordDialog {
	public static void requestPassword(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View container = View.inflate(context, R.layout.password_drop_edit, null);
		DropEditText editText = container.findViewById(R.id.et_password);
		DropEditAddressBind dropEditAddressBind = new DropEditAddressBind(editText,
				LampManager.getPasswordManager()).noDelete();
		builder
				.setTitle(R.string.change_password)
				.setView(container)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					// Confirmed
					if (editText.getText().length() > 0) {
						LampManager.changePassword(dropEditAddressBind.getAddress().getAddress());
					} else {
						// An empty field sends address 0 without resolving any entry.
						int address = 0;
						LampManager.changePassword(address);
					}
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
					// Cancel
					dialog.dismiss();
				})
				.setCancelable(false)
				.create()
				.show();
	}
}
