/*
 * Holds one scene parameter setting, made of a scene name, an id and a lamp group of lamp names
 * with string parameters, together with a list of network id strings.
 */
package com.telroto.lightcontrol.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Global {

    SceneParamsSetting SceneParamsSetting = new SceneParamsSetting();
    public static class SceneParamsSetting {

        public String SceneName = "";
        public int SceneId;

        public static class LampGroups {
            public List<String> Lamps = new ArrayList<>();
            /**
             * The TreeMap returns parameter names in sorted key order when iterated.
             */
            public Map<String, String> Params = new TreeMap<>();

            public void setScene (Scene scene) {

            }
        }

        public LampGroups LampGroups = new LampGroups();
    }

    List<String> NetworkIds = new ArrayList<>();
}
