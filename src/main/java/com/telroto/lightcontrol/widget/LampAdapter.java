/*
 * Lists lamps under collapsible group headers in a RecyclerView and records which ones are
 * checked. Two maps share one group key, which is the group number or the network id and group
 * number packed together. One map holds the headers and the other holds each group's node items.
 * The SortedList holds every header plus the children of expanded groups only, and both row kinds
 * sort together through LampItem.compare. Lamps arrive through addLamp, reloadLamp, reloadLamps
 * and changeLampAddress, pass the predicate, get a header from addGroup and are filed by
 * groupAddLamp, while filter and removeLamp take them out. Checkbox state goes into a
 * LampAddressSet of key/address pairs, which getSelectedLampPredicate, consume and size read.
 */
package com.telroto.lightcontrol.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.InfoV2;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.function.Predicate;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.LampAddressSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LampAdapter extends RecyclerView.Adapter<LampAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    /**
     * Receives row clicks from ViewHolder; header rows never reach it because GroupViewHolder
     * replaces the click handler with expand/collapse. It may stay null, in which case clicks only
     * change the highlight.
     */
    OnClickListener onClickListener;
    /**
     * ShowCheck, Check Box after uuid.
     */
    boolean showCheck = false;
    /**
     * NoNetworkId, ignore network id in node address and group address.
     */
    boolean noNetworkId = false;
    boolean keepUnknownGroup = false;
    /**
     * Group Type.
     */
    final static int GROUP = 1;
    /**
     * Node Type.
     */
    final static int NODE = 0;
    /**
     * Filter lamps.
     */
    final Predicate<Lamp> lampPredicate;
    /**
     * The current selected lamp item.
     */
    LampItem selectedLampItem = null;
    /**
     * The current selected lamp item view.
     */
    View selectedView = null;
    /**
     * The LampItem sorted list.
     */
    SortedList<LampItem> lampItemSortedList = new SortedList<>(LampItem.class, new SortedListAdapterCallback<LampItem>(this) {
        @Override
        public int compare(LampItem item1, LampItem item2) {
            // Ordering is delegated to LampItem.compare, which puts each header first and its
            // children after it, ordered by address.
            return item1.compare(item2);
        }

        @Override
        public boolean areContentsTheSame(LampItem oldItem, LampItem newItem) {
            // Two items count as having the same content when they sort equally: same name or key,
            // same header-or-node kind, same address and same uuid text.
            return oldItem.compare(newItem) == 0;
        }

        @Override
        public boolean areItemsTheSame(LampItem item1, LampItem item2) {
            // Identity needs the same address, the same group key and the very same Lamp instance,
            // compared by reference; headers carry no lamp, so two headers match on key alone.
            if (item1.address != item2.address)
                return false;
            if (item1.group != item2.group)
                return false;
            if (item1.lamp != item2.lamp)
                return false;
            return true;
        }

    });
    /**
     * The group items.
     */
    Map<Integer, GroupItem> mapGroup = new TreeMap<>();
    /**
     * The group / children items.
     */
    Map<Integer, Map<Lamp, LampItem>> mapGroupNode = new TreeMap<>();
    /**
     * The currently selected lamp address set.
     */
    LampAddressSet lampAddressSet = new LampAddressSet();
    Set<Lamp> lampSet = new TreeSet<>();
    /**
     * When true (the default), a header stays after its last lamp goes and addGroup(int, String)
     * may create new headers; when false, emptied groups are dropped from both maps and from the
     * list.
     */
    boolean keepEmptyGroups = true;

    /**
     * Ensures a header exists for the lamp's current address, which also picks up a changed group
     * label, then redraws the lamp's row. The redraw happens only when the lamp is already filed
     * there and its group is expanded, because collapsed children are not in the sorted list.
     */
    public void changeLampPublishAddress(Lamp lamp) {
        if (lampPredicate.test(lamp)) {
            int group = lamp.getAddress().getGrp();
            GroupItem groupItem = addGroup(lamp.getAddress().getNid(), group);
            Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
            LampItem lampItem = nodeMap.get(lamp);
            if (groupItem.expanded && lampItem != null) {
                int lampIndex = lampItemSortedList.indexOf(lampItem);
                lampItemSortedList.updateItemAt(lampIndex, lampItem);
            }
        }
    }

    /**
     * Get the lamp icon by node type.
     *
     * @param lamp Lamp.
     * @return Icon resource.
     */
    public static int getIcon(Lamp lamp) {
        // A null lamp or a node type not listed in the switch falls through to 0, which
        // LampViewHolder.bindItem treats as no icon.
        if (lamp != null) {
            switch (lamp.getNodeType()) {
                case 1:
                    return R.drawable.ic_lamp;
                case 3:
                case 7:
                    return R.drawable.ic_panel;
                case 4:
                case 9:
                    return R.drawable.ic_sensor;
                case 5:
                    return R.drawable.ic_als;
                case 6:
                    return R.drawable.ic_relay;
                case 8:
                    return R.drawable.ic_curtain;
            }
        }
        return 0;
    }

    /**
     * The total lamp count.
     */
    public int getLampCount() {
        // Counts every node in every group, collapsed ones included, so it differs from
        // getItemCount, which counts visible rows and headers.
        int count = 0;
        for (Map<Lamp, LampItem> nodeMap : mapGroupNode.values()) {
            count += nodeMap.size();
        }
        return count;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * No keep empty groups. Must be called before adding groups.
     */
    public void noKeepEmptyGroups() {
        // Only later calls see the change; headers already created stay until a removal or filter
        // finds them empty.
        this.keepEmptyGroups = false;
    }

    /**
     * Constructor.
     *
     * @param context       Context.
     * @param lampPredicate Lamp predicate.
     */
    public LampAdapter(Context context, Predicate<Lamp> lampPredicate) {
        // The inflater also supplies the Context that groupAddLamp passes to the log upload.
        mInflater = LayoutInflater.from(context);

        this.lampPredicate = lampPredicate;
    }

    /**
     * Read in the ViewHolder constructor, so it affects only holders created after the call.
     */
    public void showCheck() {
        this.showCheck = true;
    }

    public void noNetworkId() {
        // Changes how getGroupInt builds keys; calling it after items were added would leave the
        // existing map keys in the other scheme.
        this.noNetworkId = true;
    }

    public void keepUnknownGroup() {
        this.keepUnknownGroup = true;
    }


    public void consume(Consumer<Collection<ILamp>> consumer) {
        // Hands the lamps recorded in the selection set to the consumer in a single call.
        consumer.accept(lampAddressSet.getLamps());
    }


    /**
     * Get predicate for currently selected lamps.
     *
     * @return Predicate of lamp.
     */
    public Predicate<Lamp> getSelectedLampPredicate() {
        // With an empty selection the manager's current predicate is used. Otherwise a lamp
        // matches when its node type equals LampManager.getNodeType() and the set holds its src
        // address under its group key, built with the same getGroupInt scheme the maps use.
        if (lampAddressSet.size() == 0)
            return LampManager.getCurrentLampPredicate();
        else
            return (Lamp lamp) -> {
                LampAddress lampAddress = lamp.getAddress();
                return LampManager.getNodeType() == lamp.getNodeType() && lampAddressSet.contains(getGroupInt(lampAddress.getNid(), lampAddress.getGrp()), lampAddress.getSrc());
            };
    }

    void setSelection(LampItem lampItem, View view) {
        // Only one view shows the selected state at a time: the previous view is cleared unless it
        // is the same view. A null view drops the old highlight and only records the item.
        if (selectedView != null && selectedView != view) {
            selectedView.setSelected(false);
        }
        if (view != null)
            view.setSelected(true);
        selectedLampItem = lampItem;
        selectedView = view;
    }

    public GroupItem getGroup(LampItem lampItem) {
        // Throws Error, not an exception, when no header exists for the item's key; node items
        // keep the key of the header they were filed under.
        if (mapGroup.containsKey(lampItem.group)) {
            return mapGroup.get(lampItem.group);
        } else
            throw new Error("Group does not exist");
    }

    private GroupItem internalAddGroup(int groupInt, String groupName) {
        // The header is registered in both maps under the same key and always inserted into the
        // sorted list; children are added to the list later, only while the group is expanded.
        GroupItem groupItem = new GroupItem();
        groupItem.group = groupInt;
        // Groups use the broadcast address.
        groupItem.address = 65535;
        groupItem.name = groupName;
        mapGroup.put(groupInt, groupItem);
        mapGroupNode.put(groupInt, new TreeMap<>());
        lampItemSortedList.add(groupItem);
        return groupItem;
    }

    public void addGroup(ILamp lamp) {
        // The entry's address serves as the group key; a valid name is applied through the
        // rename-aware overload, otherwise the name comes from the group manager.
        if (lamp.isValidName()) {
            addGroup(lamp.getAddress(), lamp.getName());
        } else {
            addGroup(lamp.getAddress());
        }
    }

    public GroupItem addGroup(int groupInt, String groupName) {
        // An unknown key creates a header only while keepEmptyGroups is set and otherwise returns
        // null without creating anything; a known key is returned after its name is reconciled.
        if (!mapGroup.containsKey(groupInt)) {
            if (keepEmptyGroups) {
                return internalAddGroup(groupInt, groupName);
            } else {
                return null;
            }
        } else {
            // Compare group name.
            GroupItem groupItem = mapGroup.get(groupInt);
            // The name counts as changed when exactly one side is null, or both are set and
            // differ; "Hall" against "Hall" leaves everything alone, while null against "Hall"
            // renames.
            if ((groupItem.name == null && groupName != null) || (groupItem.name != null && groupName == null)
                    || (groupName != null && !groupItem.name.equals(groupName))) {
                boolean expanded = groupItem.expanded;
                lampItemSortedList.beginBatchedUpdates();
                // The position must be found before the name changes, because SortedList.indexOf
                // locates items through compare and the name is part of the sort key.
                int groupPosition = lampItemSortedList.indexOf(groupItem);
                groupItem.name = groupName;
                lampItemSortedList.updateItemAt(groupPosition, groupItem);
                // All lamps bearing the old group name must be updated.
                Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupInt);
                // Node items copy the group name so they keep sorting right under their header;
                // children of a collapsed group are renamed in the map only, since they are not
                // listed.
                for (LampItem lampItem : nodeMap.values()) {
                    if (expanded) {
                        // Again the index is taken before the name is written, for the same
                        // sort-key reason.
                        int lampPosition = lampItemSortedList.indexOf(lampItem);
                        lampItem.name = groupName;
                        lampItemSortedList.updateItemAt(lampPosition, lampItem);
                    } else {
                        lampItem.name = groupName;
                    }
                }
                lampItemSortedList.endBatchedUpdates();
            }
            return groupItem;
        }
    }

    public GroupItem addGroup(int grp) {
        if (!mapGroup.containsKey(grp)) {
            // A new header takes its name from the group manager entry for this number; an
            // existing header is returned as is, with no rename check and regardless of
            // keepEmptyGroups.
            return internalAddGroup(grp, LampManager.getGroupManager().get(grp).getName());
        } else {
            return mapGroup.get(grp);
        }
    }

    public GroupItem addGroup(int nid, int grp) {
        if (noNetworkId) {
            return addGroup(grp);
        } else {
            // For example nid 2 and grp 5 give (2 << 16) | 5 = 131077.
            int groupNumber = getGroupInt(nid, grp);
            if (!mapGroup.containsKey(groupNumber)) {
                // An unknown key always gets a header here, labelled by formatGroup(nid, grp),
                // even when keepEmptyGroups is false; a known key goes through the rename check
                // with that label.
                return internalAddGroup(groupNumber, LampManager.formatGroup(nid, grp));
            } else {
                return addGroup(groupNumber, LampManager.formatGroup(nid, grp));
            }
        }
    }

    private LampItem groupAddLamp(GroupItem groupItem, Lamp lamp) {
        // The header must already be registered, since its node map is fetched without a null
        // check.
        Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);

        if (!nodeMap.containsKey(lamp)) {
            // Uploads a diagnostic log labelled "Current Lamp" when the current lamp arrives, or
            // "Broadcast Address" when the first uuid byte is -1; the lamp is filed either way.
            if (lamp == LampManager.getCurrentLamp()) {
                LightControlApplication.uploadLog(mInflater.getContext(), "Current Lamp");
            } else if (lamp.getAddress().getUuid()[0] == -1) {
                LightControlApplication.uploadLog(mInflater.getContext(), "Broadcast Address");
            }
            LampItem lampItem = new LampItem();
            // The new item inherits the header's key and name, so LampItem.compare places it
            // directly under that header.
            lampItem.group = groupItem.group;
            lampItem.name = groupItem.name;
            lampItem.address = lamp.getAddress().getSrc();
            lampItem.lamp = lamp;

            nodeMap.put(lamp, lampItem);

            // The header is redrawn so its rebound count text shows the new size.
            int groupPosition = lampItemSortedList.indexOf(groupItem);
            lampItemSortedList.updateItemAt(groupPosition, groupItem);

            // Children join the list only while their group is expanded; expand adds the rest
            // later from the node map.
            if (groupItem.expanded) {
                lampItemSortedList.add(lampItem);
            }

            return lampItem;
        } else {
            // A lamp already filed keeps its item and is only redrawn when its row is visible.
            LampItem lampItem = nodeMap.get(lamp);
            if (groupItem.expanded) {
                int lampPosition = lampItemSortedList.indexOf(lampItem);
                lampItemSortedList.updateItemAt(lampPosition, lampItem);
            }
            return lampItem;
        }
    }

    /**
     * Remove all the lamps.
     */
    public void clear() {
        // Batching lets the sorted list send one combined set of notifications for all removals.
        lampItemSortedList.beginBatchedUpdates();
        // An always-false predicate removes every lamp; headers survive unless keepEmptyGroups is
        // false.
        filter(lamp -> false);
        lampItemSortedList.endBatchedUpdates();
    }

    public void addLamp(Lamp lamp) {
        // The current lamp is never listed; internalAddLamp repeats that check for the paths that
        // skip this method.
        if (lamp != null && lamp != LampManager.getCurrentLamp() && lampPredicate.test(lamp)) {
            internalAddLamp(lamp);
        }
    }

    int getGroupInt(int nid, int grp) {
        if (noNetworkId) {
            return grp;
        } else {
            // The network id sits in the upper 16 bits and the group in the lower ones; with
            // noNetworkId the plain group number is the key.
            return (nid << 16) | grp;
        }
    }

    protected void removeLamp(Lamp lamp) {
        // The group is found from the lamp's present address; changeLampAddress covers moves,
        // where the lamp is still filed under the address it is given.
        int grp = lamp.getAddress().getGrp();
        int groupNumber = getGroupInt(lamp.getAddress().getNid(), grp);
        if (mapGroupNode.containsKey(groupNumber)) {
            GroupItem groupItem = mapGroup.get(groupNumber);
            Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupNumber);
            if (nodeMap.containsKey(lamp)) {
                Log.i("Removed", lamp.toString());
                removeLamp(groupItem, nodeMap, lamp);
            }
        }
    }

    protected void removeLamp(GroupItem groupItem, Map<Lamp, LampItem> nodeMap, Lamp lamp) {
        // Children are in the sorted list only while their group is expanded, so only then is a
        // row removed.
        if (groupItem.expanded) {
            LampItem lampItem = nodeMap.get(lamp);
            lampItemSortedList.remove(lampItem);
        }
        nodeMap.remove(lamp);
        // An emptied group leaves the list and both maps when keepEmptyGroups is false; otherwise
        // the header is redrawn so its count updates.
        if (nodeMap.size() == 0 && !keepEmptyGroups) {
            lampItemSortedList.remove(groupItem);
            mapGroupNode.remove(groupItem.group);
            mapGroup.remove(groupItem.group);
        } else {
            int groupPosition = lampItemSortedList.indexOf(groupItem);
            lampItemSortedList.updateItemAt(groupPosition, groupItem);
        }
    }

    public void reloadLamp(Lamp lamp) {
        // Re-evaluates the predicate: a matching lamp is added or redrawn, a non-matching one is
        // removed if it is filed.
        if (lampPredicate.test(lamp)) {
            internalAddLamp(lamp);
        } else {
            removeLamp(lamp);
        }
    }

    /**
     * lampAddress is the address the lamp is filed under (the left side of the logged "->"), and
     * lamp.getAddress() is its current one. If both share a group (network id ignored under
     * noNetworkId) the item is updated in place; otherwise it moves to another group.
     */
    public void changeLampAddress(Lamp lamp, LampAddress lampAddress) {
        int grp = lampAddress.getGrp();
        int nid = lampAddress.getNid();
        int groupNumber = getGroupInt(nid, grp);
        if (lampPredicate.test(lamp)) {
            if (lamp.getAddress().getGrp() == grp && (noNetworkId || lamp.getAddress().getNid() == nid)) {
                // Simple update.
                GroupItem groupItem = addGroup(nid, grp);
                Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
                if (nodeMap.containsKey(lamp)) {
                    LampItem lampItem = nodeMap.get(lamp);

                    // Only the src address changed; the index is taken before address is written
                    // because address is part of the sort key.
                    int lamp_address = lamp.getAddress().getSrc();
                    if (groupItem.expanded) {
                        int lampPosition = lampItemSortedList.indexOf(lampItem);
                        lampItem.address = lamp_address;
                        lampItemSortedList.updateItemAt(lampPosition, lampItem);
                    } else {
                        lampItem.address = lamp_address;
                    }
                } else {
                    // The lamp is not filed in this group yet, so it is added like a new lamp.
                    groupAddLamp(groupItem, lamp);
                }
            } else {
                // Address changed, structural update.
                Log.i("Changed", lampAddress + "->" + lamp.getAddress());
                lampItemSortedList.beginBatchedUpdates();
                // The old group may be absent, in which case only the re-add below runs.
                GroupItem groupItem = mapGroup.get(groupNumber);
                if (groupItem != null) {
                    Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupNumber);
                    if (groupItem.expanded) {
                        LampItem lampItem = nodeMap.get(lamp);
                        if (lampItem != null) {
                            lampItemSortedList.remove(lampItem);
                        } else {
                            Log.e("LampAdapter", "STRANGE! Expanded group with no node");
                        }
                    }
                    // The lamp leaves the old node map even when its group is collapsed and it had
                    // no row.
                    nodeMap.remove(lamp);
                    if (nodeMap.size() == 0 && !keepEmptyGroups) {
                        lampItemSortedList.remove(groupItem);
                        mapGroupNode.remove(groupNumber);
                        mapGroup.remove(groupNumber);
                    } else {
                        int groupPosition = lampItemSortedList.indexOf(groupItem);
                        lampItemSortedList.updateItemAt(groupPosition, groupItem);
                    }
                }
                // Files the lamp under its current address, creating that group if needed, inside
                // the same batch as the removal.
                internalAddLamp(lamp);
                lampItemSortedList.endBatchedUpdates();
            }
        } else {
            // The lamp no longer passes the predicate, so it is only removed from the group that
            // lampAddress names.
            GroupItem groupItem = mapGroup.get(groupNumber);
            if (groupItem != null) {
                lampItemSortedList.beginBatchedUpdates();
                Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupNumber);
                if (groupItem.expanded) {
                    LampItem lampItem = nodeMap.get(lamp);
                    if (lampItem != null) {
                        lampItemSortedList.remove(lampItem);
                    } else {
                        Log.e("LampAdapter", "STRANGE! Expanded group with no node");
                    }
                }
                nodeMap.remove(lamp);
                if (nodeMap.size() == 0 && !keepEmptyGroups) {
                    lampItemSortedList.remove(groupItem);
                    mapGroupNode.remove(groupNumber);
                    mapGroup.remove(groupNumber);
                } else {
                    int groupPosition = lampItemSortedList.indexOf(groupItem);
                    lampItemSortedList.updateItemAt(groupPosition, groupItem);
                }
                lampItemSortedList.endBatchedUpdates();
            }
        }
    }

    void internalAddLamp(Lamp lamp) {
        // Repeats the current-lamp exclusion for reloadLamps and changeLampAddress, which call
        // this directly.
        if (lamp == LampManager.getCurrentLamp())
            return;
        LampAddress lampAddress = lamp.getAddress();
        int grp = lampAddress.getGrp();
        // Find the group info.
        GroupItem groupItem = addGroup(lampAddress.getNid(), grp);
        groupAddLamp(groupItem, lamp);
    }

    public void reloadLamps() {
        lampItemSortedList.beginBatchedUpdates();
        // filter drops lamps that no longer pass, then internalAddLamp and the predicate go to
        // LampManager.processNode; re-adding a filed lamp only redraws it, because node maps are
        // keyed by Lamp.
        filter(lampPredicate);
        LampManager.processNode(this::internalAddLamp, lampPredicate);
        lampItemSortedList.endBatchedUpdates();
    }

    /**
     * Remove lamps not bearing predicate.
     *
     * @param predicate Predicate of lamps to keep.
     */
    void filter(Predicate<Lamp> predicate) {
        // Removals are collected and applied after each loop, because changing a map while
        // iterating its values view throws ConcurrentModificationException.
        List<Integer> emptyGroupIds = new ArrayList<>();
        for (GroupItem groupItem : mapGroup.values()) {
            Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
            List<Lamp> erasableLamps = new ArrayList<>();
            for (LampItem lampItem : nodeMap.values()) {
                // Items without a lamp are never erased by the predicate.
                if (lampItem.lamp != null && !predicate.test(lampItem.lamp)) {
                    lampItemSortedList.remove(lampItem);
                    erasableLamps.add(lampItem.lamp);
                }
            }
            // When every lamp in the group fails, the map is cleared in one step instead of item
            // by item.
            if (erasableLamps.size() == nodeMap.size()) {
                nodeMap.clear();
            } else {
                for (Lamp erasableLamp : erasableLamps)
                    nodeMap.remove(erasableLamp);
            }
            if (!keepEmptyGroups && nodeMap.isEmpty()) {
                lampItemSortedList.remove(groupItem);
                emptyGroupIds.add(groupItem.group);
            } else {
                // The header is redrawn only when something was removed, so its count text stays
                // right.
                if (erasableLamps.size() > 0) {
                    int groupPosition = lampItemSortedList.indexOf(groupItem);
                    lampItemSortedList.updateItemAt(groupPosition, groupItem);
                }
            }
        }
        // If every group emptied, both maps are cleared outright.
        if (emptyGroupIds.size() == mapGroup.size()) {
            mapGroup.clear();
            mapGroupNode.clear();
        } else {
            for (int groupId : emptyGroupIds) {
                mapGroup.remove(groupId);
                mapGroupNode.remove(groupId);
            }
        }
    }

    boolean isSelected(LampItem lampItem) {
        // Selection is keyed by group key and address, so a header is checked under its key with
        // the fixed address internalAddGroup gives headers.
        return lampAddressSet.contains(lampItem.group, lampItem.address);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createByViewType(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // bind also stamps the current position onto the item.
        viewHolder.bind(lampItemSortedList.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        // Headers report GROUP and nodes NODE, chosen by LampItem.isGroup.
        return lampItemSortedList.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return lampItemSortedList.size();
    }

    ViewHolder createByViewType(ViewGroup viewGroup, int viewType) {
        int layout;
        // GROUP gets the group layout and GroupViewHolder; every other view type gets the child
        // layout and LampViewHolder.
        if (viewType == GROUP) {
            layout = R.layout.item_sort_group;
        } else {
            layout = R.layout.item_sort_child;
        }
        View view = mInflater.inflate(layout, viewGroup, false);
        return viewType == GROUP ? new GroupViewHolder(view) : new LampViewHolder(view);
    }

    public static void animateDrawable(Drawable drawable) {
        // Wrapper drawables are followed through getCurrent() until an AnimationDrawable is found
        // and started, or a drawable reports itself as current, which ends the recursion.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        } else {
            Drawable sub_drawable = drawable.getCurrent();
            if (sub_drawable != drawable)
                animateDrawable(sub_drawable);
        }
    }

    private void updateItem(LampItem lampItem) {
        // Valid only while the item's sort key is unchanged, because indexOf finds the item
        // through compare.
        int index = lampItemSortedList.indexOf(lampItem);
        lampItemSortedList.updateItemAt(index, lampItem);
    }

    private void check(LampItem lampItem, boolean isChecked) {
        // Update selection set.
        if (isSelected(lampItem) != isChecked) {
            if (lampItem instanceof GroupItem) {
                GroupItem groupItem = (GroupItem) lampItem;
                if (isChecked)
                    checkGroup(groupItem);
                else
                    uncheckGroup(groupItem);
            } else { // node
                if (isChecked)
                    checkNode(lampItem);
                else
                    uncheckNode(lampItem);
            }
        }
    }

    /**
     * Unchecking one lamp of a fully checked group replaces the group entry with entries for each
     * sibling. For a group with lamps 3, 7 and 9, unchecking 7 removes the group entry and adds
     * (key, 3) and (key, 9).
     */
    private void uncheckNode(LampItem lampItem) {
        GroupItem groupItem = getGroup(lampItem);
        if (isSelected(groupItem)) { // All lamps in the group were checked.
            lampItemSortedList.beginBatchedUpdates();
            lampAddressSet.remove(groupItem.group, groupItem.address); // Uncheck the group.
            updateItem(groupItem); // Update the group status.
            // Check all the lamps other than the current one.
            Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
            for (LampItem lamp : nodeMap.values()) {
                if (lamp != lampItem) {
                    lampAddressSet.add(lamp.group, lamp.address);
                }
            }
            lampItemSortedList.endBatchedUpdates();
        } else { // The group was not all checked, so just remove the current lamp.
            lampAddressSet.remove(lampItem.group, lampItem.address); // Uncheck the node.
        }
    }

    /**
     * Adds only this node; no group entry is made even if every sibling ends up checked.
     */
    private void checkNode(LampItem lampItem) {
        lampAddressSet.add(lampItem.group, lampItem.address); // Check the node.
    }

    /**
     * Rows are refreshed before the entry is removed: updateGroup picks rows whose isSelected
     * differs from the target state, so it must run while the set still holds the old state.
     */
    private void uncheckGroup(GroupItem groupItem) {
        updateGroup(groupItem, false);
        lampAddressSet.remove(groupItem.group, groupItem.address); // Uncheck itself.
    }

    /**
     * Same order as uncheckGroup: rows are picked for refresh first, then addGroup records the
     * whole group at once.
     */
    private void checkGroup(GroupItem groupItem) {
        updateGroup(groupItem, true);
        lampAddressSet.addGroup(groupItem.group); // Check the group.
    }

    private void updateGroup(GroupItem groupItem, boolean isChecked) {
        // A collapsed group has no child rows to redraw.
        if (groupItem.expanded) {
            lampItemSortedList.beginBatchedUpdates();
            Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
            for (LampItem lamp : nodeMap.values()) { // Update all expanded lamp items if needed.
                if (isSelected(lamp) != isChecked) // Only items whose selection differs.
                    updateItem(lamp);
            }
            lampItemSortedList.endBatchedUpdates();
        }
    }

    public int size() {
        // Returns the number of entries in the selection set, which need not equal the number of
        // checked lamps.
        return lampAddressSet.size();
    }

    /**
     * lampItem is set in bind and read by the listeners when events fire, so a recycled holder
     * always acts on the item currently bound to it.
     */
    abstract class ViewHolder extends RecyclerView.ViewHolder {
        int position;
        TextView tvContent;
        CheckBox checkBox;
        LampItem lampItem;

        public ViewHolder(View itemView) {
            super(itemView);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);
            // The listener is attached only in check mode; otherwise the box is hidden and
            // selection never changes from rows.
            if (showCheck) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> check(lampItem, isChecked));
            } else
                checkBox.setVisibility(View.GONE);
            // Default row click: highlight, then notify; GroupViewHolder replaces this for
            // headers.
            itemView.setOnClickListener(v -> {
                setSelection(lampItem, v);
                if (onClickListener != null) {
                    onClickListener.onItemClicked(lampItem.group, lampItem.address, lampItem.lamp);
                }
            });
        }

        abstract void bindItem(LampItem lampItem);

        public void bind(LampItem lampItem, int position) {
            this.lampItem = lampItem;
            // The position is recorded on both the item and the holder at bind time.
            lampItem.position = position;
            this.position = position;
            tvContent.setText(lampItem.getName());
            // setChecked may fire the listener; check ignores it because the state already equals
            // isSelected.
            checkBox.setChecked(isSelected(lampItem));
            // Recycled views lose their highlight, so it is reapplied to the selected item; for
            // lamp rows bindItem runs afterwards and sets the selected state again from
            // isCurrentLamp.
            if (lampItem == selectedLampItem) {
                setSelection(lampItem, itemView);
            }
            bindItem(lampItem);
        }

    }

    public interface OnClickListener {
        /**
         * group is the group key, address is the item's address and lamp is its Lamp, which items
         * without a lamp pass as null.
         */
        void onItemClicked(int group, int address, Lamp lamp);
    }

    /**
     * name holds the group label (copied into nodes), group the key, address the node's src or the
     * fixed header value, and lamp is left null for headers.
     */
    static class LampItem {
        String name;
        int group;
        int address;
        Lamp lamp;
        int position;

        boolean isGroup() {
            // Headers are recognised only by the address internalAddGroup assigns them.
            return address == 65535;
        }

        int getViewType() {
            return isGroup() ? GROUP : NODE;
        }

        /**
         * Ties on group are broken by kind, header first, then by address. For example the
         * "Kitchen" header sorts before a Kitchen lamp, since compareGroup gives 0 and the header
         * returns -1.
         */
        int compare(LampItem item2) {
            int compareGroup = compareGroup(item2);
            if (compareGroup != 0)
                return compareGroup;
            if (this.isGroup()) {
                if (item2.isGroup())
                    return 0;
                else
                    return -1;
            } else {
                if (item2.isGroup())
                    return 1;
                else {
                    // Lamps 3 and 7 give 3 - 7 = -4, so lamp 3 comes first.
                    int compareResult = this.address - item2.address;
                    if (compareResult != 0)
                        return compareResult;
                    else {
                        // Equal addresses fall back to the uuid text, so two lamps sharing a src
                        // stay separate rows.
                        return this.lamp.getAddress().uuidToString().compareTo(item2.lamp.getAddress().uuidToString());
                    }
                }
            }
        }

        boolean isValidName() {
            return name != null && !name.isEmpty();
        }

        int compareGroup(LampItem item2) {
            // Named items sort after unnamed ones; names compare as strings, and unnamed keys
            // numerically, e.g. key 5 against key 9 gives -4.
            if (isValidName()) {
                if (item2.isValidName())
                    return name.compareTo(item2.name);
                else
                    return 1;
            } else {
                if (item2.isValidName())
                    return -1;
                else
                    return this.group - item2.group;
            }
        }

        /**
         * Get the name of the item.
         *
         * @return For group: group name, for node: device name or formatted node name.
         */
        String getName() {
            if (isGroup()) {
                if (isValidName())
                    return this.name;
                else
                    return LampManager.formatGroup(group);
            } else {
                // Nodes that are not lamps show their device name; lamps use formatNode with the
                // group name if set, otherwise with the group key.
                if (!lamp.isLamp())
                    return LampManager.getDeviceName(lamp);
                else if (isValidName())
                    return LampManager.formatNode(name, address);
                else
                    return LampManager.formatNode(group, address);
            }
        }
    }

    static class GroupItem extends LampItem {
        /**
         * While true, every child of the group is in the sorted list; it starts false, so a new
         * group shows only its header.
         */
        boolean expanded;
    }

    class LampViewHolder extends ViewHolder {
        Button buttonFlash;
        Button buttonStop;
        TextView tvAddress;
        TextView tvVersion;
        ImageView ivIcon;

        public LampViewHolder(View itemView) {
            super(itemView);
            buttonFlash = (Button) itemView.findViewById(R.id.btn_flash_one);
            buttonStop = (Button) itemView.findViewById(R.id.btn_stop_one);
            // Only node types 1 and 6 send a command, each with its own arguments; other types
            // send nothing.
            buttonFlash.setOnClickListener(v -> {
                if (lampItem.lamp != null) {
                    // Depending on node type
                    if (lampItem.lamp.getNodeType() == 1)
                        LampManager.sendLampCommand(lampItem.lamp, LampManager.createOneByteEntityDPIDCommand(76, 28, 0x3c));
                    else if (lampItem.lamp.getNodeType() == 6)
                        LampManager.sendLampCommand(lampItem.lamp, LampManager.createOneByteEntityDPIDCommand(76, 18, 0x3));
                }
            });
            // Mirrors the flash button with the stop arguments for node types 1 and 6.
            buttonStop.setOnClickListener(v -> {
                if (lampItem.lamp != null) {
                    // Depending on node type
                    if (lampItem.lamp.getNodeType() == 1)
                        LampManager.sendLampCommand(lampItem.lamp, LampManager.createOneByteEntityDPIDCommand(76, 28, 0x1));
                    else if (lampItem.lamp.getNodeType() == 6)
                        LampManager.sendLampCommand(lampItem.lamp, LampManager.createOneByteEntityDPIDCommand(76, 18, 0x1));
                }
            });
            tvAddress = (TextView) itemView.findViewById(R.id.tv_number);
            tvVersion = (TextView) itemView.findViewById(R.id.tv_version);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_device_icon);
        }

        public int getIcon() {
            return LampAdapter.getIcon(lampItem.lamp);
        }

        @Override
        void bindItem(LampItem lampItem) {
            // 0 means no icon for this node type, so the image is cleared rather than keeping a
            // recycled one.
            int icon = getIcon();
            if (icon == 0)
                ivIcon.setImageDrawable(null);
            else
                ivIcon.setImageResource(icon);
            // Marks the current lamp, overriding the click highlight that bind applied just
            // before.
            itemView.setSelected(LampManager.isCurrentLamp(lampItem.lamp));
            if (lampItem.lamp != null) {
                tvAddress.setText(lampItem.lamp.getAddress().uuidToString());
                InfoV2 infoV2 = lampItem.lamp.getInfo();
                // An info type of 0 shows no version.
                if (infoV2.getType() == 0)
                    tvVersion.setText("");
                else
                    tvVersion.setText(infoV2.getVersion().toString());
                tvContent.setText(lampItem.getName());
                // Depending on node type
                if (infoV2.getType() == 1) {
                    buttonFlash.setVisibility(View.VISIBLE);
                    buttonFlash.setText(R.string.flash_one);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonStop.setText(R.string.stop_one);
                } else if (infoV2.getType() == 6) {
                    buttonFlash.setVisibility(View.VISIBLE);
                    buttonFlash.setText(R.string.open_one);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonStop.setText(R.string.close_one);
                } else {
                    buttonFlash.setVisibility(View.INVISIBLE);
                    buttonStop.setVisibility(View.INVISIBLE);
                }
                // Activated marks lamps the manager reports as duplicates.
                itemView.setActivated(LampManager.isDuplicateNode(lampItem.lamp));
            } else {
                // Without a lamp every field is blanked so a recycled row shows nothing stale.
                tvAddress.setText("");
                tvVersion.setText("");
                tvContent.setText("");
                buttonFlash.setVisibility(View.INVISIBLE);
                buttonStop.setVisibility(View.INVISIBLE);
            }
        }

    }

    class GroupViewHolder extends ViewHolder {
        ImageView imageView;
        TextView tvCount;

        GroupItem getGroupItem() {
            // This holder is created only for the GROUP view type, so its item is a GroupItem.
            return (GroupItem) lampItem;
        }

        public GroupViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_right);
            // Replaces the base click listener: a header click toggles expansion and never calls
            // setSelection or onClickListener.
            itemView.setOnClickListener(v -> expand(getGroupItem(), !getGroupItem().expanded));
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
        }

        @Override
        void bindItem(LampItem lampItem) {
            if (!(lampItem instanceof GroupItem)) {
                // Throws Error if a non-group item is ever bound to a header holder.
                throw new Error("Invalid item type");
            }
            imageView.setActivated(getGroupItem().expanded);
            // The count comes from the node map, so children of a collapsed group are included.
            tvCount.setText(tvCount.getContext().getString(R.string.lamp_count, mapGroupNode.get(lampItem.group).size()));
        }

    }

    private void expand(GroupItem groupItem, boolean isChecked) {
        // isChecked is the target expansion state: true expands, false collapses.
        if (isChecked)
            expand(groupItem);
        else
            collapse(groupItem);
    }

    void expand(GroupItem groupItem) {
        Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
        // The flag is set before the header is redrawn so its arrow shows the new state; addAll
        // places each child under its header through compare.
        groupItem.expanded = true;
        lampItemSortedList.beginBatchedUpdates();
        updateItem(groupItem);
        lampItemSortedList.addAll(nodeMap.values());
        lampItemSortedList.endBatchedUpdates();
    }

    void collapse(GroupItem groupItem) {
        Map<Lamp, LampItem> nodeMap = mapGroupNode.get(groupItem.group);
        // Clears the flag, redraws the header, then removes every child row in one batch; the node
        // map keeps them for the next expand.
        groupItem.expanded = false;
        lampItemSortedList.beginBatchedUpdates();
        updateItem(groupItem);
        for (LampItem lampItem : nodeMap.values()) {
            lampItemSortedList.remove(lampItem);
        }
        lampItemSortedList.endBatchedUpdates();
    }

}
