/*
 * Shows a lamp command as a button row. The consumer ignores lamp values. processControls labels
 * the resend button with the field's name and, when LampManager has a method command for the
 * field, makes a click call that method on the bound lamp.
 */
package com.telroto.lightcontrol.view;

import android.view.View;
import android.widget.Button;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

public class ButtonFieldBindInfo extends FieldBindInfo {

  public ButtonFieldBindInfo(String fieldName, int nameId) {
    super(fieldName, nameId);
  }

  @Override
  protected Consumer<Lamp> createConsumer() {
    // The row shows nothing from the lamp; it only sends.
    return (lamp) -> {
    };
  }

  @Override
  protected void processControls() {
    Button buttonResend = view.findViewById(R.id.resend_command);
    // If the layout lacks the button, nothing is set up.
    if (buttonResend != null) {
      buttonResend.setText(nameId);
      if (LampManager.hasMethodCommand(fieldName)) {
        buttonResend.setVisibility(View.VISIBLE);
        buttonResend.setOnClickListener(view -> {
          // Clicks before a lamp is bound do nothing.
          if (lamp != null) {
            // Mode 1 sends at once; any other control mode first asks the user to confirm through
            // a dialog.
            if (LampManager.getLampControlMode() == 1) {
              LampManager.callLampMethod(lamp, fieldName);
            } else {
              LightControlApplication.getApp(context).confirmDialog(R.string.confirm_send_command_to_multiple, () -> {
                LampManager.callLampMethod(lamp, fieldName);
              });
            }
          }
        });
      } else {
        // Hidden rather than left inert when no command exists, matching isFavoriteDisabled.
        buttonResend.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.item_command_button;
  }

  @Override
  protected int getTextId() {
    return R.id.resend_command;
  }

  public FieldBindInfo clone() {
    return new ButtonFieldBindInfo(fieldName, nameId);
  }

  /**
   * Favorite is disabled when the field has no method command.
   */
  @Override
  public boolean isFavoriteDisabled() {
    return !LampManager.hasMethodCommand(fieldName);
  }
}
