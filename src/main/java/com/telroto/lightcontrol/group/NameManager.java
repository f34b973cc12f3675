/*
 * Keeps a two-way registry between names and numeric addresses and offers it to Android list
 * views. Each name maps to one address in mapNameToAddress. It is also filed in mapAddressToNames
 * under that address and its raw group, group and tag forms, so a lookup on any of them finds it.
 * Unknown names get an address from CRC.cutDownCRC on first request. As an Observable it notifies
 * when a name is added or deleted, and each NameAdapter listens so it can rebuild its list of
 * LampNetwork rows.
 */
package com.telroto.lightcontrol.group;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.utils.CRC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NameManager extends Observable {
    /**
     * Returns the address and its raw group, group and tag forms. The same four keys are used to
     * add, look up and delete a name, which keeps the two maps in step.
     */
    static int[] getRelatedAddresses(int a) {
        return new int[]{
                a,
                LampAddress.getRawGroup(a),
                LampAddress.makeGroupAddress(a),
                LampAddress.makeTagAddress(a)
        };
    }

    public Collection<String> getAddressNames(int a) {
        int[] addresses = getRelatedAddresses(a);
        // A TreeSet merges duplicates across the four keys and orders the names alphabetically.
        Set<String> set = new TreeSet<>();
        for (final int address : addresses) {
            if (mapAddressToNames.containsKey(address)) {
                set.addAll(mapAddressToNames.get(address));
            }
        }
        return set;
    }

    public String guessAddressName(int a) {
        Collection<String> names = getAddressNames(a);
        // Takes the alphabetically first name: with {"hall", "attic"} it returns "attic". With no
        // names it falls back to hex, so 255 gives "ff".
        for (String name : names) {
            return name;
        }
        return Integer.toHexString(a);
    }

    void addAddress(@NonNull String name, int a) {
        // Observers are flagged only when the name is new. Re-adding an existing name with another
        // address replaces the mapping without setChanged, so the notifyObservers call below then
        // sends nothing.
        int size = mapNameToAddress.size();
        mapNameToAddress.put(name, a);
        int size2 = mapNameToAddress.size();
        if (size != size2) {
            setChanged();
        }
        final int[] addresses = getRelatedAddresses(a);
        for (int address : addresses) {
            Set<String> sset;
            if (mapAddressToNames.containsKey(address)) {
                sset = mapAddressToNames.get(address);
            } else {
                sset = new TreeSet<>();
                mapAddressToNames.put(address, sset);
            }
            sset.add(name);
        }
        notifyObservers();
    }

    public void deleteAddress(@NonNull String name) {
        // Unknown names are ignored and send no notification.
        if (mapNameToAddress.containsKey(name)) {
            int a = mapNameToAddress.get(name);
            mapNameToAddress.remove(name);
            int[] addresses = getRelatedAddresses(a);
            // The name is dropped from each related set; sets left empty stay in the map.
            for (int address : addresses) {
                if (mapAddressToNames.containsKey(address)) {
                    final Set<String> sset = mapAddressToNames.get(address);
                    sset.remove(name);
                }
            }
            setChanged();
            notifyObservers();
        }
    }

    @NonNull
    public int getNameAddress(@NonNull String name) {
        if (mapNameToAddress.containsKey(name)) {
            int a = mapNameToAddress.get(name);
            return a;
        }
        // First sight of a name: derive its address from the text and register it, so later calls
        // return the stored value.
        int a = CRC.cutDownCRC(name);
        addAddress(name, a);
        return a;
    }

    @NonNull
    public int checkGetNameAddress(@NonNull String name) {
        // Empty names map straight to 65535 without touching the registry.
        if (name.isEmpty()) {
            return 65535;
        }
        // Strings that CRC accepts as an address are converted directly and not registered. Any
        // other name goes through getNameAddress and is registered.
        if (CRC.isAddress(name)) {
            final int a = CRC.getNameAddress(name);
            return a;
        }
        return getNameAddress(name);
    }

    @NonNull
    public int checkPeekNameAddress(@NonNull String name) {
        if (name.isEmpty()) {
            return 65535;
        }
        // Unlike checkGetNameAddress, this never registers the name and never reads the maps;
        // every non-empty string goes to CRC.getNameAddress.
        final int a = CRC.getNameAddress(name);
        return a;
    }

    public Set<String> getNames() {
        // Returns the TreeMap's live key view in name order, so it reflects later adds and
        // deletes.
        return mapNameToAddress.keySet();
    }

    final Map<String, Integer> mapNameToAddress = new TreeMap<>();
    final Map<Integer, Set<String>> mapAddressToNames = new TreeMap<>();

    public NameAdapter createAdapter(Context context) {
        return createAdapter(context, true);
    }

    public NameAdapter createAdapter(Context context, boolean canDelete) {
        // The adapter works over a snapshot list of LampNetwork rows that is rebuilt each time
        // this manager notifies.
        return new NameAdapter() {
            @Override
            public String getItemName(int position) {
                LampNetwork network = getItem(position);
                return network.getName();
            }

            @Override
            public int getItemAddress(int position) {
                LampNetwork network = getItem(position);
                return network.getAddress();
            }

            List<LampNetwork> networks;

            // On each notification the snapshot is rebuilt before the view is told to redraw.
            final Observer observer = new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    networks = getNetworks();
                    notifyDataSetChanged();
                }
            };

            {
                // Subscribes as soon as the adapter is built. Observable ignores a second
                // addObserver of the same observer, so registerDataSetObserver does not subscribe
                // it twice.
                addObserver(observer);
                networks = getNetworks();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                deleteObserver(observer);
            }

            int viewObservers;

            @Override
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {
                super.registerDataSetObserver(dataSetObserver);
                // Counts attached views. The first one re-subscribes and refreshes the snapshot,
                // and when the last one leaves the adapter unsubscribes.
                if (viewObservers++ == 0) {
                    addObserver(observer);
                    networks = getNetworks();
                }
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
                super.unregisterDataSetObserver(dataSetObserver);
                if (--viewObservers == 0) {
                    deleteObserver(observer);
                }
            }

            @Override
            public int getCount() {
                return mapNameToAddress.size();
            }

            @Override
            public LampNetwork getItem(int position) {
                return networks.get(position);
            }

            @Override
            public long getItemId(int position) {
                LampNetwork network = getItem(position);
                return network.getNetworkAddress();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.network_item, parent, false);
                }
                final LampNetwork network = getItem(position);
                final String name = network.getFullName();
                TextView text = convertView.findViewById(R.id.network);
                text.setText(name);
                ImageButton imageButton = convertView.findViewById(R.id.btn_delete_item);
                if (canDelete) {
                    imageButton.setVisibility(View.VISIBLE);
                    // deleteAddress notifies observers, which rebuilds this adapter's snapshot and
                    // redraws the list.
                    imageButton.setOnClickListener((v) -> {
                        deleteAddress(network.getName());
                    });
                } else {
                    imageButton.setVisibility(View.GONE);
                }
                return convertView;
            }
        };
    }

    public void clear() {
        // Empties both maps without notifying observers.
        mapNameToAddress.clear();
        mapAddressToNames.clear();
    }

    List<LampNetwork> getNetworks() {
        List<LampNetwork> networks = new ArrayList<>();
        // Rows follow the TreeMap's name order, with one new LampNetwork per name carrying its
        // stored address.
        for (Map.Entry<String, Integer> e : mapNameToAddress.entrySet()) {
            int a = e.getValue();
            String name = e.getKey();
            LampNetwork network = new LampNetwork(a);
            network.setName(name);
            networks.add(network);
        }
        return networks;
    }

    public static abstract class NameAdapter extends BaseAdapter {
        public abstract String getItemName(int position);
        public abstract int getItemAddress(int position);
    }
}
