/*
 * Integer field binding whose edit box takes no keyboard input: before the usual consumer is
 * built, the control_edit text field gets input type TYPE_NULL.
 */
package com.telroto.lightcontrol.view;

import android.text.InputType;
import android.widget.EditText;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

public class ReadOnlyIntFieldBindInfo extends IntFieldBindInfo {
	public ReadOnlyIntFieldBindInfo(String name, int id) {
		super(name, id);
	}

	@Override
	protected Consumer<Lamp> createConsumer() {
		((EditText)view.findViewById(R.id.control_edit)).setInputType(InputType.TYPE_NULL);
		return super.createConsumer();
	}
}
