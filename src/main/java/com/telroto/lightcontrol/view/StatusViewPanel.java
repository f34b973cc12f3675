/*
 * Network panel, so the write button is already hidden, that also relabels its read_settings
 * button with the read string.
 */
package com.telroto.lightcontrol.view;

import android.widget.Button;

import com.telroto.lightcontrol.R;

public class StatusViewPanel extends NetworkViewPanel {

	public StatusViewPanel(String name, int id, FieldBindInfo[] controlIds) {
		super(name, id, controlIds);
	}

	@Override
	protected void processControls() {
		super.processControls();
		Button btn = view.findViewById(R.id.read_settings);
		btn.setText(R.string.read);
	}
}
