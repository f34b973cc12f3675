/*
 * Selection of lamp addresses kept as a sorted map from group or tag address to the node addresses
 * chosen in it. A node value of 0xffff marks a whole group, and a 0xffff key marks everything.
 * Each marker absorbs finer entries: adding a whole group clears its nodes, and node adds under a
 * marker are ignored. getLamps rebuilds lamp objects through LampManager, and the nested Gson
 * adapter writes them as an array of names and reads such names back.
 */
package com.telroto.lightcontrol.group;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.LampAddress;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LampAddressSet {

    Map<Integer, Set<Integer>> addressMap = new TreeMap<>();

    /**
     * An absent group gets an empty set stored for it. While the 0xffff key exists, its set is
     * returned for any group, so callers see the everything marker.
     */
    Set<Integer> getGroup(int grp) {
        if (addressMap.containsKey(0xffff)) {
            return addressMap.get(0xffff);
        }
        if (addressMap.containsKey(grp)) {
            return addressMap.get(grp);
        } else {
            Set<Integer> set = new TreeSet<>();
            addressMap.put(grp, set);
            return set;
        }
    }

    ILamp createGroup(int grp) {
        if (LampAddress.isGroupAddress(grp)) {
            return LampManager.getGroupManager().get(grp);
        } else {
            return LampManager.getTagManager().get(grp);
        }
    }

    public void addGroup(int grp) {
        // Selecting everything discards all earlier entries: {5:{1,2}} becomes {0xffff:{0xffff}}.
        if (grp == 0xffff) {
            addressMap.clear();
        } else if (addressMap.containsKey(0xffff)) {
            return;
        }
        Set<Integer> group = getGroup(grp);
        // For example, {5:{1,2}} after addGroup(5) becomes {5:{0xffff}}.
        group.clear();
        group.add(0xffff);
    }

    public void addNode(int grp, int src) {
        Set<Integer> group = getGroup(grp);
        if (!group.contains(0xffff)) {
            group.add(src);
        }
    }

    public void add(int grp, int src) {
        // Tags have no member nodes, so a tag address is always added whole.
        if (src == 0xffff || LampAddress.isTagAddress(grp)) {
            addGroup(grp);
        } else {
            addNode(grp, src);
        }
    }

    public boolean contains(int grp, int src) {
        if (addressMap.containsKey(0xffff)) {
            return true;
        }
        // Checked first so that a lookup does not store an empty set for an unknown group.
        if (addressMap.containsKey(grp)) {
            Set<Integer> group = getGroup(grp);
            if (group.contains(src) || group.contains(0xffff)) {
                return true;
            }
        }
        return false;
    }

    public void remove(LampAddress address) {
        remove(address.getGrp(), address.getSrc());
    }

    public void remove(int grp, int src) {
        if (addressMap.containsKey(grp)) {
            Set<Integer> set = addressMap.get(grp);
            // With {5:{0xffff}}, remove(5,3) keeps the whole group selected, while
            // remove(5,0xffff) clears it and drops key 5.
            if (src == 0xffff) {
                set.clear();
            } else if (!set.contains(0xffff)) {
                set.remove(src);
            }
            if (set.size() == 0) {
                addressMap.remove(grp);
            }
        }
    }

    public Collection<Integer> getAddresses() {
        Set<Integer> set = new TreeSet<>();
        for (Map.Entry<Integer, Set<Integer>> entry : addressMap.entrySet()) {
            int grp = entry.getKey();
            // Group addresses of whole groups and node addresses share one sorted set, so the
            // result does not tell them apart.
            if (entry.getValue().contains(0xffff)) {
                set.add(grp);
            } else {
                set.addAll(entry.getValue());
            }
        }
        return set;
    }

    public Collection<ILamp> getLamps() {
        // Sorted by ILamp.compareTo; a lamp comparing equal to one already added is dropped.
        Set<ILamp> set = new TreeSet<>();
        for (Map.Entry<Integer, Set<Integer>> entry : addressMap.entrySet()) {
            int grpid = entry.getKey();
            ILamp group = createGroup(grpid);
            if (entry.getValue().contains(0xffff)) {
                set.add(group);
            } else {
                for (int id : entry.getValue()) {
                    LampNode node = new LampNode(id);
                    node.setName(LampManager.formatNode(grpid, id));
                    // The cast requires createGroup to return an ILampGroup for any key that holds
                    // individual nodes.
                    node.setGroup((ILampGroup) group);
                    set.add(node);
                }
            }
        }
        return set;
    }

    public int size() {
        // Counts set entries, so a whole group counts once: {5:{0xffff}, 7:{1,2}} gives 3.
        int count = 0;
        for (Set<Integer> set : addressMap.values()) {
            count += set.size();
        }
        return count;
    }

    public static class LampAddressSetTypeAdapter extends TypeAdapter<LampAddressSet> {

        @Override
        public void write(JsonWriter out, LampAddressSet set) throws IOException {
            out.beginArray();
            for (ILamp lamp : set.getLamps()) {
                // Lamps with a broadcast address are written by prefixed name. Nodes are written
                // as the group's simple string, a dot and the node address, such as "Hall.3".
                if (LampAddress.isBroadcastAddress(lamp.getAddress())) {
                    out.value(lamp.getPrefixedName());
                } else {
                    out.value(lamp.getGroup().getSimpleString() + "." + lamp.getAddress());
                }
            }
            out.endArray();
        }

        @Override
        public LampAddressSet read(JsonReader in) throws IOException {
            LampAddressSet set = new LampAddressSet();
            in.beginArray();
            while (in.hasNext()) {
                String name = in.nextString();
                // The last dot splits the group name from the node number. Requiring index > 0
                // stops a leading dot from splitting, and a non-numeric tail makes parseInt throw
                // NumberFormatException.
                int index = name.lastIndexOf('.');
                if (index > 0) {
                    String g = name.substring(0, index);
                    String n = name.substring(index + 1);
                    int group = LampManager.getGroupManager().add(g);
                    int node = Integer.parseInt(n);
                    set.addNode(group, node);
                } else if (name.startsWith(ITag.PREFIX)) {
                    int tag = LampManager.getTagManager().add(name.substring(1));
                    set.addGroup(tag);
                } else {
                    int group = LampManager.getGroupManager().add(name);
                    set.addGroup(group);
                }
            }
            in.endArray();
            return set;
        }
    }
}
