package com.telroto.lightcontrol.group;

/**
 * An address-backed entry created by PasswordManager for each stored password.
 */
public class LampPassword extends AbstractLamp implements ILamp {
    public LampPassword(int v) {
        super(v);
    }

    @Override
    public int getType() {
        // Every password entry reports type 4, whatever its address.
        return 4;
    }
}
