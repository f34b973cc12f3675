package com.telroto.lightcontrol.group;

/**
 * The constructor is protected, so outside the package tags come from TagManager.
 */
public class Tag extends AbstractLamp implements ITag {
    protected Tag(int a) {
        super(a);
    }
}
