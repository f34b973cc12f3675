/*
 * Lamp panel that runs the usual control setup and then hides the write-settings button, which
 * still keeps its space in the layout.
 */
package com.telroto.lightcontrol.view;

import android.view.View;

import com.telroto.lightcontrol.R;

public class NetworkViewPanel extends LampViewPanel {

	public NetworkViewPanel(String name, int id, FieldBindInfo[] controlIds) {
		super(name, id, controlIds);
	}

	@Override
	protected void processControls() {
		super.processControls();
		view.findViewById(R.id.write_settings).setVisibility(View.INVISIBLE);
	}
}
