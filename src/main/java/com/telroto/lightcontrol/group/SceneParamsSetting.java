/*
 * Holds one scene's setting as a list of BoxScene entries, which Gson writes under the keys
 * SceneId, LampGroups and SceneName. A current position selects one box for editing. It is not
 * written out, because it is protected and SceneSolution's Gson skips protected fields. apply
 * walks every box in list order, and applyToScene passes this setting's index to each box.
 */
package com.telroto.lightcontrol.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneParamsSetting {
    @SerializedName("SceneId")
    int index;

    @SerializedName("LampGroups")
    List<BoxScene> boxList = new ArrayList<>();

    @SerializedName("SceneName")
    String name = "";

    @Expose(serialize=false, deserialize = false)
    protected int current = 0;

    public int getIndex(){
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }

    public int getCurrent(){
        return current;
    }

    public void setCurrent(int index){
        // Out-of-range values are ignored, which keeps current a valid box position.
        if (index >= 0 && index < boxList.size())
            current = index;
    }


    public String getName() {
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public SceneParamsSetting() {
        // Starts with one empty box so getCurrentBoxScene works on a new setting.
        createBox();
    }

    public void remove(BoxScene scene) {
        int index = boxList.indexOf(scene);
        boxList.remove(scene);
        // Keeps current on the same box when an earlier box is removed: with current 2, removing
        // box 1 leaves current 1.
        if (current >= index)
            --current;
    }

    public int createBox() {
        // Returns the new box's position, which is the list size before adding.
        int id = boxList.size();
        BoxScene sbox = new BoxScene();
        boxList.add(sbox);
        return id;
    }

    public int getBoxCount() {
        return boxList.size();
    }

    public BoxScene getBox(int index){
        return boxList.get(index);
    }
    public BoxScene getCurrentBoxScene() {
        return getBox(current);
    }
    public Scene getCurrentScene() {
        final BoxScene current = boxList.get(this.current);
        return current.getScene();
    }

    public void apply() {
        for (final BoxScene sbox: boxList) {
            sbox.apply();
        }
    }

    public void applyToScene() {
        for (final BoxScene sbox: boxList) {
            sbox.applyToScene(index);
        }
    }

    public void replaceCurrentBox(BoxScene boxScene) {
        boxList.set(current, boxScene);
    }

    public void removeFromBox(int iID, String sID) {
        // Box indexes outside the list are ignored.
        if (iID >= 0 && iID < getBoxCount()) {
            // Expects hex digits, then at least one non-digit, then optional decimal digits:
            // "1f:3" gives group 0x1f = 31 and source 3.
            final Pattern pattern = Pattern.compile("([A-Fa-f0-9]+)[^0-9]+([0-9]+)?");
            final Matcher matcher = pattern.matcher(sID);
            if (matcher.find()) {
                int grp = Integer.parseInt(matcher.group(1), 16);
                // Without a trailing number the source stays 65535, so "1f:" gives group 31 and
                // source 65535.
                int src = 65535;
                if (matcher.groupCount() >= 2) {
                    final String strsrc = matcher.group(2);
                    if (strsrc != null && !strsrc.isEmpty()) {
                        src = Integer.parseInt(strsrc);
                    }
                }
                LampAddress la = new LampAddress();
                la.setGrp(grp);
                la.setSrc(src);
                getBox(iID).remove(la);
            } else {
                System.out.println("NO MATCH");
            }
        }
    }
}
