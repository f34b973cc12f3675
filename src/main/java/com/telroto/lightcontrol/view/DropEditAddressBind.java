/*
 * Binds a DropEditText to an AddressManager so that a lamp address can be picked from the
 * drop-down list or typed into the edit field. The adapter's row builder marks the selected row
 * and wires the delete buttons. The item-click listener and the text watcher both update the
 * shared state (currentAddress, selectedAddress, currentView) and report through
 * OnAddressChangedListener. isChanging hides the class's own setText calls from the watcher. Typed
 * text leaves currentAddress null until getAddress resolves it through addressManager.add, which
 * also happens when the field loses focus.
 */
package com.telroto.lightcontrol.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.group.AddressManager;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.library.R;

public class DropEditAddressBind {
    private final AddressManager.AddressAdapter adapter;
    private final DropEditText dropEditText;
    private final EditText editName;
    /**
     * Lamp the field currently stands for; null after free typing until getAddress resolves the
     * text.
     */
    ILamp currentAddress;
    OnAddressChangedListener onAddressChangedListener;
    /**
     * Numeric address of the highlighted row, or -1 when no row is highlighted.
     */
    int selectedAddress = -1;
    /**
     * Raised around programmatic setText calls so the text watcher ignores them.
     */
    boolean isChanging = false;
    /**
     * Extra entry set by addFirst; empty text or text equal to its name maps to it.
     */
    ILamp firstAddress;
    /**
     * Row view last marked selected, kept so the highlight can be cleared when the choice changes.
     */
    View currentView = null;
    private boolean noDelete;
    private boolean noInput;
    AddressManager addressManager;
    Consumer<Integer> addressConsumer;

    public void setActivated(boolean isActive) {
        editName.setActivated(isActive);
    }

    public interface OnAddressChangedListener {
        void onAddressChanged(ILamp address);
    }

    public DropEditAddressBind setOnAddressChangedListener(OnAddressChangedListener listener) {
        this.onAddressChangedListener = listener;
        return this;
    }

    public DropEditAddressBind(DropEditText dropEditText) {
        this(dropEditText, LampManager.getAddressManager((String)dropEditText.getTag()));
    }

    public DropEditAddressBind(DropEditText dropEditText, AddressManager addressManager) {
        this.addressManager = addressManager;
        this.dropEditText = dropEditText;
        // Row views are reused, so the selected state is set again on every bind; otherwise a
        // reused view would keep the highlight from another address.
        adapter = addressManager.createAdapter((address, v, parent) -> {
            if (v == null) {
                v = LayoutInflater.from(dropEditText.getContext()).inflate(R.layout.network_item, parent, false);
            }
            // setAddress later reads this tag back to compare the highlighted row's address.
            v.setTag(address);
            String text = getListName(address);
            TextView textView = v.findViewById(R.id.network);
            textView.setText(text);
            if (selectedAddress == address.getAddress()) {
                v.setSelected(true);
                currentView = v;
            } else {
                v.setSelected(false);
            }
            ImageButton delbutton = v.findViewById(R.id.btn_delete_item);
            if (canDelete(address)) {
                delbutton.setVisibility(View.VISIBLE);
                delbutton.setOnClickListener(view -> {
                    // Deleting the default or broadcast entry clears the whole manager rather than
                    // removing one address.
                    if (addressManager.isDefault(address) || addressManager.isBroadcast(address))
                        addressManager.clear();
                    else
                        addressManager.remove(address.getAddress());
                });
            } else delbutton.setVisibility(View.GONE);
            return v;
        });
        dropEditText.setAdapter(adapter);

        // The listener reads editName only when a click happens, which is after the constructor
        // has assigned it.
        dropEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ILamp address = adapter.getItem(position);
                String text = editName.getText().toString();
                String name = getEditName(address);
                // Picking the entry already shown in the field does nothing, so no listener call
                // fires for it.
                if (!name.equals(text)) {
                    isChanging = true;
                    editName.setText(name);
                    isChanging = false;
                    // The row highlight moves only when a different address was picked.
                    if (selectedAddress != address.getAddress()) {
                        if (currentView != null && currentView != view)
                            currentView.setSelected(false);
                        view.setSelected(true);
                        selectedAddress = address.getAddress();
                        currentView = view;
                    }
                    DropEditAddressBind.this.currentAddress = address;
                    DropEditAddressBind.this.setActivated(false);
                    if (onAddressChangedListener != null)
                        onAddressChangedListener.onAddressChanged(address);
                }
            }
        });

        editName = dropEditText.findViewById(R.id.dropview_edit);
        // canEdit is read once here, so it decides editing for the whole life of this bind.
        if (canEdit()) {
            editName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!isChanging) {
                        // Edits that leave the text equal to currentAddress's edit name are
                        // ignored; any other edit drops the highlight and resolves the text again.
                        if (currentAddress == null || !getEditName(currentAddress).contentEquals(s)) {
                            DropEditAddressBind.this.setActivated(false);
                            if (currentView != null)
                                currentView.setSelected(false);
                            currentView = null;
                            selectedAddress = -1;
                            ILamp address;
                            // Empty text or firstAddress's name selects firstAddress and remembers
                            // it, e.g. typing that name exactly makes currentAddress firstAddress.
                            if (firstAddress != null && (s.length() == 0 || s.toString().equals(firstAddress.getName())))
                                address = currentAddress = firstAddress;
                            else {
                                // The peeked lamp is only reported; currentAddress stays null so
                                // getAddress resolves the text later through add.
                                address = addressManager.peek(s.toString());
                                currentAddress = null;
                            }
                            if (onAddressChangedListener != null)
                                onAddressChangedListener.onAddressChanged(address);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Leaving the field commits typed text, because getAddress adds it to the manager.
            editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        getAddress();
                    }
                }
            });
        } else
            editName.setEnabled(false);
    }

    /**
     * The list shows the simple string for the default address and the full name for every other
     * one, while the edit field always shows the simple string.
     */
    protected String getListName(ILamp address) {
        return addressManager.isDefault(address) ? address.getSimpleString() : address.getFullName();
    }
    protected String getEditName(ILamp address) {
        return address.getSimpleString();
    }

    public DropEditAddressBind noDelete() {
        this.noDelete = true;
        return this;
    }

    public DropEditAddressBind noInput() {
        this.noInput = true;
        return this;
    }

    /**
     * Stored in both the adapter and this bind, because the watcher and setAddress check
     * firstAddress before asking the manager.
     */
    public DropEditAddressBind addFirst(ILamp address) {
        adapter.setFirstAddress(address);
        this.firstAddress = address;
        return this;
    }

    protected boolean canDelete(ILamp address) {
        return !noDelete;
    }

    protected boolean canEdit() {
        return !noInput;
    }

    /**
     * Resolves lazily: a remembered lamp is returned as is, otherwise non-empty text is added to
     * the manager and the resulting lamp is kept.
     */
    public ILamp getAddress() {
        if (currentAddress == null) {
            String text = editName.getText().toString();
            if (!text.isEmpty())
                currentAddress = addressManager.get(addressManager.add(text));
            else
                // the default address is returned without being remembered
                return addressManager.getDefault();
        }
        return currentAddress;
    }

    /**
     * Looks the lamp up (firstAddress first, then the manager) and moves the field to it without
     * notifying the listener.
     */
    public ILamp setAddress(int address) {
        ILamp lamp;
        if (firstAddress != null && address == firstAddress.getAddress()) {
            lamp = firstAddress;
        } else {
            lamp = addressManager.get(address);
        }
        String text = editName.getText().toString();
        String name = getEditName(lamp);
        // Three cases: the text already shows this lamp, so only record it; the text is empty or
        // peeks to another address, so rewrite it; otherwise the typed text already peeks to this
        // address and nothing changes.
        if (name.equals(text)) {
            currentAddress = lamp;
        } else if (text.isEmpty() || address != addressManager.peek(text).getAddress()) {
            isChanging = true;
            editName.setText(name);
            isChanging = false;
            currentAddress = lamp;
            // Drops the highlight when the highlighted row holds another address; selectedAddress
            // keeps its value.
            if (currentView != null && ((ILamp)currentView.getTag()).getAddress() != address) {
                currentView.setSelected(false);
                currentView = null;
            }
        }
        return lamp;
    }

    public void setAddressConsumer(Consumer<Integer> consumer) {
        this.addressConsumer = consumer;
    }

    /**
     * Goes through getAddress, so typed text may be added to the manager before its number is
     * passed on.
     */
    public void notifyConsumer() {
        ILamp address = getAddress();
        if (addressConsumer != null)
           addressConsumer.accept(address.getAddress());
    }

    /**
     * Forwards to the adapter created in the constructor.
     */
    public void detach(){
        adapter.detach();
    }
}
