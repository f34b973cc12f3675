package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Eight more tag slots of a Tag, sent as eight 16-bit addresses.
 */
public class TagGroup {

    @CommandPart(type = CommandPart.Type.ADDRESS_ARRAY, length = 8)
    @AddressValueBind(AddressValueBind.BindType.TAG)
    int[] tags = new int[8];

    public TagGroup() {
    }

    public int[] getTags() {
        return tags;
    }

    public void setTags(int[] tags) {
        this.tags = tags;
    }
}
