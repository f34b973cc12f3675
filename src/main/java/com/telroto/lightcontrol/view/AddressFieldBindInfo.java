/*
 * Builds the address editing row for a lamp field. It wraps the layout's address drop-down editor
 * in a DropEditAddressBind backed by the AddressManager, and commits by pushing the editor's value
 * to the lamp consumer.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.group.AddressManager;

public class AddressFieldBindInfo extends FieldBindInfo {
  final AddressManager addressManager;
  /**
   * Set only in createConsumer, so commitValue needs createConsumer to have run first.
   */
  private DropEditAddressBind dropEditAddressBind;

  public AddressFieldBindInfo(String fieldName, int nameId, AddressManager addressManager) {
    super(fieldName, nameId);
    this.addressManager = addressManager;
  }

  @Override
  protected Consumer<Lamp> createConsumer() {
    DropEditText dropEditText = (DropEditText) view.findViewById(R.id.et_address);
    return ViewBindFactory.bindLampFieldToDropEditAddress(this.dropEditAddressBind = new DropEditAddressBind(dropEditText, addressManager), fieldName);
  }

  @Override
  public void commitValue() {
    dropEditAddressBind.notifyConsumer();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.item_address_edit;
  }

  /**
   * The copy shares the AddressManager but starts with no view or editor bind.
   */
  public FieldBindInfo clone() {
    return new AddressFieldBindInfo(fieldName, nameId, addressManager);
  }
}
