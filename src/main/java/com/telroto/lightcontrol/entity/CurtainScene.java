/*
 * One curtain scene as two command parts: the scene number at offset 0 and the control mode at
 * offset 1.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CurtainScene {

    /**
     * 场景编号
     */
    @CommandPart
    int sceneNo;

    /**
     * Control Mode 控制模式
     */
    @CommandPart(offset = 1)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 3)
    int controlMode;

    /**
     * Named control-mode codes 0 to 3, matching the INT_SET bound max = 3 on controlMode;
     * package-private, so only this package can use them.
     */
    static class CURTAIN_CONTROL_MODE {

        /**
         * None
         */
        final static int NONE = 0;

        /**
         * 打开
         */
        final static int OPEN = 1;

        /**
         * 关闭
         */
        final static int CLOSE = 2;

        /**
         * 停止
         */
        final static int STOP = 3;
    }
}
