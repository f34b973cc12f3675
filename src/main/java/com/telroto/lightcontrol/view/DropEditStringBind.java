/*
 * Binds a DropEditText to a NameSet of strings. The drop-down lists the names, with an optional
 * first entry whose shown text and value come from the view's tags, and the edit field takes typed
 * text. StringAdapter observes the set while the view is attached and rebuilds its list on each
 * change. Item clicks and typing both report through a Consumer<String>, and isChanging hides the
 * item-click listener's own setText from the watcher. commit adds the typed text, mapped through
 * getFullName, to the set.
 */
package com.telroto.lightcontrol.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.group.AddressManager;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.NameSet;
import com.telroto.lightcontrol.library.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class DropEditStringBind {
    private final StringAdapter adapter;
    private final DropEditText dropEditText;
    private final EditText editName;
    boolean isChanging = false;
    /**
     * firstDisplayName is the text shown for the first entry and firstName the value reported for
     * it; hasFirst looks only at the display name, so firstName may be null.
     */
    String firstName, firstDisplayName;
    View currentView = null;
    private boolean noDelete;
    private boolean noInput;
    NameSet names;
    Consumer<String> onStringChangedListener;

    class StringAdapter extends BaseAdapter {
        final List<String> nameList = new ArrayList<>();
        /**
         * Refills the list and refreshes the drop-down on every change the set reports.
         */
        final Observer observer = (o, arg) -> {
            fillNames();
            StringAdapter.this.notifyDataSetChanged();
        };
        public StringAdapter() {
            fillNames();
            names.addObserver(observer);
            // Attaching registers the observer again and refills the list, so changes made while
            // detached show up; detaching unregisters it.
            dropEditText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    names.addObserver(observer);
                    fillNames();
                    StringAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    names.deleteObserver(observer);
                }
            });
        }

        /**
         * Rebuilds from scratch; the first display name, if any, is always at position 0, which
         * the click listener relies on.
         */
        private void fillNames() {
            nameList.clear();
            if (hasFirst())
                nameList.add(getFirstDisplayName());
            // An AddressManager is listed by its addresses' simple strings, any other set by its
            // names.
            if (names instanceof AddressManager) {
                for (ILamp lamp: ((AddressManager)names).getAddresses())
                    nameList.add(lamp.getSimpleString());
            } else
                nameList.addAll(names.getNames());
        }

        @Override
        public int getCount() {
            return nameList.size();
        }

        @Override
        public Object getItem(int position) {
            return nameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(dropEditText.getContext()).inflate(R.layout.network_item, parent, false);
            }
            String name = (String)getItem(position);
            TextView textView = v.findViewById(R.id.network);
            textView.setText(name);
            ImageButton delbutton = v.findViewById(R.id.btn_delete_item);
            if (canDelete()) {
                delbutton.setVisibility(View.VISIBLE);
                // Removes the row's shown text from the set; for the first entry that is its
                // display name.
                delbutton.setOnClickListener((view) -> names.remove(name));
            } else delbutton.setVisibility(View.GONE);
            return v;
        }
    }

    public void setActivated(boolean isActive) {
        editName.setActivated(isActive);
    }

    public interface OnStringChangedListener {
        void onNameChanged(String name);
    }

    public String getName() {
        return editName.getText().toString();
    }

    /**
     * Nothing is added when the text is empty or getFullName maps it to an empty string.
     */
    public void commit() {
        String text = getName();
        if (!text.isEmpty()) {
            String name = getFullName(text);
            if (!name.isEmpty()) {
                setName(name);
            }
        }
    }

    public DropEditStringBind setOnStringChangedListener(Consumer<String> listener) {
        this.onStringChangedListener = listener;
        return this;
    }

    public DropEditStringBind(DropEditText dropEditText) {
        this(dropEditText, LampManager.getNames((String) dropEditText.getTag()));
    }

    public DropEditStringBind(DropEditText dropEditText, NameSet names) {
        this.names = names;
        this.dropEditText = dropEditText;
        firstDisplayName = (String)dropEditText.getTag(R.id.first_display_name);
        firstName = (String)dropEditText.getTag(R.id.first_name);
        adapter = new StringAdapter();
        dropEditText.setAdapter(adapter);

        dropEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current text is compared in full-name form against the picked value, so
                // picking the value already shown does nothing.
                String text = getFullName(getName());
                String name = (String)adapter.getItem(position);
                // The first entry's value is firstName; a null value is compared as "", but the
                // listener below still receives getFirstName(), which may be null.
                if (position == 0 && hasFirst()) {
                    name = getFirstName();
                    if (name == null)
                        name = "";
                }
                if (!name.equals(text)) {
                    isChanging = true;
                    // The shown text goes through getEditName, while the listener gets the
                    // unconverted value.
                    editName.setText(getEditName(name));
                    isChanging = false;
                    DropEditStringBind.this.setActivated(false);
                    if (onStringChangedListener != null)
                        onStringChangedListener.accept(position == 0 && hasFirst()? getFirstName() : name);
                }
            }
        });

        editName = dropEditText.findViewById(R.id.dropview_edit);
        // Without input, the key listener is removed so keys no longer change the text; the field
        // itself stays enabled.
        if (canEdit()) {
            editName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit not made under isChanging is reported as raw text, without
                    // getFullName.
                    if (!isChanging) {
                        DropEditStringBind.this.setActivated(false);
                        if (currentView != null)
                            currentView.setSelected(false);
                        currentView = null;
                        if (onStringChangedListener != null)
                            onStringChangedListener.accept(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else
            editName.setKeyListener(null);
    }

    /**
     * Scans only the set's names, not AddressManager addresses or the first entry, and shows the
     * first match; without isChanging the watcher reports the new text.
     */
    public void select(String name) {
        Iterable<String> list = names.getNames();
        for (String curr: list) {
            if (match(curr, name)) {
                editName.setText(getEditName(curr));
                return;
            }
        }
        // No match clears the field, which the watcher also reports.
        editName.setText("");
    }

    /**
     * Exact equality; subclasses can override it to loosen select.
     */
    protected boolean match(String name, String query) {
        return name.equals(query);
    }

    public DropEditStringBind noDelete() {
        this.noDelete = true;
        return this;
    }

    public DropEditStringBind noInput() {
        this.noInput = true;
        return this;
    }

    protected boolean canDelete() {
        return !noDelete;
    }

    protected boolean canEdit() {
        return !noInput;
    }

    public void setName(String name) {
        names.add(name);
    }

    /**
     * Not wrapped in isChanging, so the watcher reports this text to the listener.
     */
    public void setText(String name) {
        editName.setText(name);
    }

    protected boolean hasFirst() {
        return firstDisplayName != null;
    }

    protected String getFirstName() {
        return firstName;
    }

    /**
     * Returns "" when there is no first entry, never null.
     */
    protected String getFirstDisplayName() {
        return hasFirst()? firstDisplayName : "";
    }
    /**
     * getEditName and getFullName are identity hooks; subclasses can map between the stored form
     * and the form shown in the field.
     */
    public String getEditName(String name) {
        return name;
    }
    public String getFullName(String name) {
        return name;
    }
}
