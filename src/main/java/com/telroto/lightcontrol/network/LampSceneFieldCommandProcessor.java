/*
 * Turns a scene command into a lamp query. Empty parameters query the lamp's settings, and a scene
 * number from 0 to 31 queries preset.N, the same slots PublishCommand declares.
 */
package com.telroto.lightcontrol.network;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;

public class LampSceneFieldCommandProcessor implements ICommandProcessor {

    @Override
    public void process(Command command) {
        Lamp lamp = LampManager.findLamp(command.getNid(), command.getDst());
        String params = command.getParamsString();
        if (params.isEmpty()) {
            LampManager.queryLampField(lamp, "settings");
        } else {
            try {
                int sceneId = Integer.parseInt(params);
                // Numbers outside 0 to 31, such as 32, and non-numeric text are ignored without
                // any query.
                if (sceneId >= 0 && sceneId <= 31) {
                    LampManager.queryLampField(lamp, "preset." + params);
                }
            } catch (NumberFormatException ex) {
                return;
            }
        }
    }
}
