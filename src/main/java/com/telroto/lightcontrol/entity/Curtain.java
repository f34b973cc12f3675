/*
 * Curtain state: one scene used as the command object, plus six pre-built scenes.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;

import lombok.Getter;
import lombok.Setter;

public class Curtain {

    /**
     * 场景化控制参数设定
     */
    @CommandPart(type = CommandPart.Type.OBJECT)
    @Getter @Setter
    CurtainScene settings = new CurtainScene();

    CurtainScene[] curtainScenes = new CurtainScene[6];

    /**
     * Fills all six slots so no scene in the array is null.
     */
    public Curtain() {
        for (int i = 0; i < curtainScenes.length; i++) {
            curtainScenes[i] = new CurtainScene();
        }
    }
}
