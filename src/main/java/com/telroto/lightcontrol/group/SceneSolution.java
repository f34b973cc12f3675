/*
 * Holds the full set of scene settings and keeps each scene's index equal to its list position
 * plus one as scenes are created, replaced or removed. A current position picks the scene to edit
 * or apply. getGson builds the Gson that reads and writes this structure. It pretty-prints, skips
 * protected and static fields so both current fields stay out of the JSON, and registers adapters
 * for Scene and LampAddressSet.
 */
package com.telroto.lightcontrol.group;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telroto.lightcontrol.entity.Scene;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class SceneSolution {
    @SerializedName("SceneParamsSetting")
    List<SceneParamsSetting> scenes = new ArrayList<>();

    @Expose(serialize=false, deserialize = false)
    protected int current = 0;

    public static Gson getGson(Context context) {
        return new GsonBuilder()
                .setPrettyPrinting()
                .excludeFieldsWithModifiers(Modifier.PROTECTED | Modifier.STATIC)
                .registerTypeAdapter(Scene.class, BoxScene.getSceneAdapter(context, false))
                .registerTypeAdapter(LampAddressSet.class, new LampAddressSet.LampAddressSetTypeAdapter())
                .create();
    }

    public int getCurrent(){
        return current;
    }

    public void setCurrent(int index){
        if (index >= 0 && index < scenes.size())
            current = index;
    }

    public SceneSolution() {
        // Starts with one scene so getCurrentScene works on a new solution.
        createScene();
    }

    public int createScene() {
        int id = scenes.size();
        SceneParamsSetting scene = new SceneParamsSetting();
        // The index is 1-based: the first scene gets 1, while the returned id is its 0-based
        // position.
        scene.setIndex(id + 1);
        scenes.add(scene);
        return id;
    }

    public SceneParamsSetting getScene(int index){
        return scenes.get(index);
    }
    public SceneParamsSetting getCurrentScene() {
        return getScene(current);
    }

    public void setCurrentScene(SceneParamsSetting value){
        scenes.set(current, value);
        value.setIndex(current + 1);
    }
    public void apply(int index) {
        final SceneParamsSetting scene = getScene(index);
        scene.apply();
    }

    public void applyCurrent() {
        apply(current);
    }

    public void applyToScene() {
        for (final SceneParamsSetting scene: scenes) {
            scene.applyToScene();
        }
    }

    public void remove(SceneParamsSetting scene) {
        boolean found = false;
        int index = 0;
        for (int i = 0; i < scenes.size(); ++i) {
            // Scenes after the match get index i, which equals their new position plus one once
            // the match is removed. For example, removing position 1 of three gives the last scene
            // index 2. The match is found by identity, and current is left unchanged.
            if (found) {
                scenes.get(i).setIndex(i);
            } else {
                if (scenes.get(i) == scene) {
                    found = true;
                    index = i;
                }
            }
        }
        if (found) {
            scenes.remove(index);
        }
    }

    public void remove(int index){
        if (index >= 0 && index < scenes.size()) {
            // MAX is the new size, so the loop renumbers every scene from the gap to the end.
            final int MAX = scenes.size()-1;
            scenes.remove(index);
            for(int i = index; i < MAX; ++i) {
                final SceneParamsSetting scene = scenes.get(i);
                scene.setIndex(i+1);
            }
            // Moves current back when an earlier scene is removed or current falls off the end.
            // With three scenes and current 2, removing 2 gives current 1. Removing the current
            // scene from the middle leaves current on the scene that followed it.
            if (current > 0 && (current > index || current >= scenes.size()))
                --current;
        }
    }

    public int getSceneCount(){
        return scenes.size();
    }
}
