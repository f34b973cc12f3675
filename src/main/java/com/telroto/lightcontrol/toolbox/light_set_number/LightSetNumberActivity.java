/*
 * Screen for editing a lamp's addressing: its unicast address, group, network ID and password,
 * tags, publish binding, neighbours, remote-controller settings and radar fields. onCreate binds
 * the views and builds every panel's bindings and listeners in initViews. It then applies the
 * current node type, which decides through showPanel and hidePanel which panels are visible; when
 * favoriteMode is set, only favourite panels are shown. Listeners on LampManager feed current-lamp
 * changes into setCurrentLamp, network-address changes into the remote network input, and
 * node-type changes into changeDeviceType, and onDestroy removes them and detaches the bindings.
 * Edits go to the current lamp, to the lamps checked in the header, or out as broadcasts.
 */
package com.telroto.lightcontrol.toolbox.light_set_number;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.AddressEntity;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.entity.RemoteAddress;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.group.AddressManager;
import com.telroto.lightcontrol.view.ActionHeaderHolder;
import com.telroto.lightcontrol.view.CurrentLampBind;
import com.telroto.lightcontrol.view.DiscreteFieldBindInfo;
import com.telroto.lightcontrol.view.DropEditAddressBind;
import com.telroto.lightcontrol.view.EditTextBind;
import com.telroto.lightcontrol.view.FieldBindInfo;
import com.telroto.lightcontrol.view.LampBind;
import com.telroto.lightcontrol.view.LampViewPanel;
import com.telroto.lightcontrol.view.ViewBindFactory;
import com.telroto.lightcontrol.view.ViewBindInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public class LightSetNumberActivity extends AppCompatActivity {
    /**
     * Keys accepted by getPanelByName. Favourites are stored per name, and the favourite toggles
     * are wired by iterating this list.
     */
    public static final String [] PANEL_NAMES = {
      "panelNetwork", "panelRemote", "panelRadar", "panelNeighbour", "panelTag", "panelBind"
    };
    @BindView(R.id.et_address) EditText editNumber;
    ActionHeaderHolder header = new ActionHeaderHolder();
    /**
     * Holds the current-lamp bindings made for viewButtonPairs so that onDestroy can detach each
     * one.
     */
    List<CurrentLampBind<DropEditAddressBind, Integer>> addressBinds = new ArrayList<>();
    /**
     * Each entry ties an input, its set button and the address manager for its values. The
     * button's tag supplies the network field name used in initViews.
     */
    ViewButtonPair [] viewButtonPairs = {
            new ViewButtonPair(R.id.et_group, R.id.btn_set_lamp_group, LampManager.getGroupManager()),
            new ViewButtonPair(R.id.et_network_id, R.id.btn_set_lamp_network, LampManager.getNetworkManager()),
            new ViewButtonPair(R.id.et_password, R.id.btn_set_lamp_password, LampManager.getPasswordManager()),

    };
    /**
     * Inputs whose values are written into the matching remoteAddress fields before the remote
     * controller command is broadcast.
     */
    ViewBindInfo [] remoteAddressBindInfo = {
        new ViewBindInfo(R.id.et_remote_controller_group, "groupAddress"),
            new ViewBindInfo(R.id.et_remote_controller_network_id, "networkId"),
            new ViewBindInfo(R.id.et_remote_controller_password, "password")
    };
    RemoteAddress remoteAddress = new RemoteAddress();
    private View panelRadar;
    /**
     * Read from the launching intent in initViews. When true, showPanel shows only panels marked
     * as favourite.
     */
    boolean favoriteMode;

    public static class ViewButtonPair {
        public int viewId;
        public int buttonId;
        public AddressManager addressManager;
        public ViewButtonPair(int viewId, int buttonId, AddressManager addressManager) {
            this.viewId = viewId; this.buttonId = buttonId; this.addressManager = addressManager;
        }
    }
    DropEditAddressBind addressBind;
    LampBind<DropEditAddressBind, Integer> lampBind;
    @BindView(R.id.btn_bind) Button btnBind;

    /**
     * Keeps the remote controller's network ID input in step with the current network address.
     * remoteNetworkBind is set in initViews before this listener is registered in onCreate.
     */
    final private LampManager.INetworkAddressListener networkAddressListener = value -> {
        this.remoteNetworkBind.setAddress(value);
    };
    final private LampManager.ICurrentLampListener currentLampListener = (current, last) -> {
        setCurrentLamp(current);
    };

    DropEditAddressBind tagBind;
    /**
     * Reacts only to changes of the current lamp and shows its first tag. A lamp with no tags
     * leaves the input as it was.
     */
    LampManager.ILampFieldChangedListener tagChangeListener = new LampManager.ILampFieldChangedListener() {
        @Override
        public void lampFieldChanged(Lamp lamp, String fieldName, From from) {
            if(lamp == LampManager.getCurrentLamp()) {
                if(lamp.getTag().getTagCount() > 0)
                    tagBind.setAddress(lamp.getTag().getTag(0));
            }
        }
    };
    DropEditAddressBind neighbourBind;
    DropEditAddressBind remoteNeighbourBind;
    DropEditAddressBind remoteNetworkBind;

    @BindView(R.id.name_panel) LinearLayout panelBind;
    @BindView(R.id.tag_set_box) LinearLayout panelTag;
    @BindView(R.id.neighbour_set_box) LinearLayout panelNeighbour;
    @BindView(R.id.remote_set_box) LinearLayout panelRemote;
    @BindView(R.id.network_settings) LinearLayout panelNetwork;
    /**
     * nodeTypeObserver reruns changeDeviceType whenever this predicate notifies. changeDeviceType
     * ignores a repeat of the type already shown.
     */
    ActivePredicate<Lamp> nodeTypePredicate = LampManager.getPredicate("nodeType");
    Observer nodeTypeObserver = (observable, object) -> {
        changeDeviceType(LampManager.getNodeType());
    };
    @BindView(R.id.panel_container) LinearLayout panelContainer;
    /**
     * Radar fields bound to the current lamp. Its view is created in initRadar, and setCurrentLamp
     * creates it again only if it is missing.
     */
    LampViewPanel radarPanel = new LampViewPanel("radar", R.string.radar_select_settings,
    new FieldBindInfo[] {
        new DiscreteFieldBindInfo("radar.radarSwitch", R.string.radar_switch, R.array.open_close),
            new DiscreteFieldBindInfo("radar.validInterval", R.string.radar_interval, R.array.radar_valid_interval),
            new DiscreteFieldBindInfo("radar.radarSensitivity", R.string.radar_sensitivity, 0),
    });
    /**
     * -1 means no type has been applied yet, so a first call with any other type rebuilds the
     * panels.
     */
    int nodeType = -1;
    /**
     * Cleared and refilled on each type change. changeDeviceType reads the radar entry back to
     * choose the padding view's visibility.
     */
    Map<String, Boolean> panelSet = new HashMap<>(); // saves showing state of all panels
    @BindView(R.id.padding) View paddingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_set_number);
        // Views must be bound before initViews, which uses them and creates the addressBind and
        // panelRadar that changeDeviceType needs.
        ButterKnife.bind(this);
        initViews();
        nodeTypePredicate.addObserver(nodeTypeObserver);
        // Applied after initViews, so favoriteMode is already read and every panel exists when
        // visibility is set.
        changeDeviceType(LampManager.getNodeType());
        // Registered after the views and bindings exist, because both listeners write into them.
        LampManager.addCurrentLampListener(currentLampListener);
        LampManager.addNetworkAddressListener(networkAddressListener);
    }

    /**
     * Loads the saved favourites. In favourite mode with no panel marked, it falls back to normal
     * mode; the toggles then stay hidden for this call, because only the else branch sets them up.
     * In normal mode, each panel's favourite toggle is shown, checked from storage, and saves all
     * favourites whenever it changes.
     */
    void processFavoriteMode() {
        FieldBindInfo.loadFavorites(this);
        if(favoriteMode) {
            boolean hasFavorite = false;
            for (String name : PANEL_NAMES)
                if(FieldBindInfo.isFavorite(name)) {
                    hasFavorite = true;
                    break;
                }
            if(!hasFavorite) favoriteMode = false;
        } else {
            for (String name : PANEL_NAMES) {
                final String panelName = name;
                ToggleButton favorite = getPanelByName(name).findViewById(R.id.favorite);
                favorite.setChecked(FieldBindInfo.isFavorite(name));
                favorite.setVisibility(View.VISIBLE);
                favorite.setOnCheckedChangeListener((buttonView, checked) -> {
                    FieldBindInfo.setFavorite(panelName, checked);
                    FieldBindInfo.saveFavorites(this);
                });
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Removes every listener added in onCreate and initTag, and clears the address-changed
        // listeners on the tag and neighbour inputs.
        LampManager.removeNetworkAddressListener(networkAddressListener);
        LampManager.removeCurrentLampListener(currentLampListener);
        nodeTypePredicate.deleteObserver(nodeTypeObserver);
        LampManager.removeLampFieldChangedListener("tag", tagChangeListener);
        tagBind.setOnAddressChangedListener(null);
        remoteNeighbourBind.setOnAddressChangedListener(null);
        neighbourBind.setOnAddressChangedListener(null);
        // Resets nodeType and gives null to the existing lampBind, unless nodeType is already -1.
        changeDeviceType(-1);
        radarPanel.detach();
        for (CurrentLampBind<DropEditAddressBind, Integer> bind : addressBinds) {
            bind.detach();
        }
        header.detach();
        super.onDestroy();
    }

    /**
     * Shows the lamp's source address, or empty text for a broadcast address. It feeds the lamp to
     * the radar panel only for node type 1 and gives it null otherwise.
     */
    private void setCurrentLamp(Lamp lamp) {
        int address = lamp.getAddress().getSrc();
        if (!LampAddress.isBroadcastAddress(address)) {
            editNumber.setText(Integer.toString(address));
            editNumber.setTextColor(getResources().getColor(R.color.main_design_color));
        }
        else
            editNumber.setText("");
        if(nodeType == 1) {
            // Created lazily in case the radar view does not exist yet.
            if(radarPanel.getView() == null) radarPanel.createView(panelContainer);
            radarPanel.accept(lamp);
        } else {
            radarPanel.accept(null);
        }
    }

    /**
     * Empty text counts as valid. Otherwise the number must parse, be at most 0x7fff (32767),
     * differ from the send address and not already be in use on the current network. For example,
     * "40000" fails the range check and "abc" fails the parse.
     */
    boolean isTextValid(String text) {
        try {
            int value;
            if(text.length() > 0) {
                value = Integer.parseInt(text);
            } else return true;
            if(value > 0x7fff) return false;
            if(value == LampManager.getSendAddress()) return false;
            if(LampManager.containsAddress(LampManager.getNetworkAddress(), value)) return false;
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    private void initViews() {
        header.attachView(R.string.light_number, this);
        header.showCheck();
        // The text turns red while it fails isTextValid and grey otherwise. This only marks the
        // input; the set button runs its own checks.
        new EditTextBind(editNumber).setTextChangedListener(str -> {
            editNumber.setTextColor(getResources().getColor(isTextValid(str) ? R.color.gray_33 : R.color.red));
        });
        findViewById(R.id.btn_set_lamp_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only mode 1 may change the unicast address; any other mode shows the
                // only_accept_one_lamp message.
                if(LampManager.getLampControlMode() == 1) {
                    Lamp currentLamp = LampManager.getCurrentLamp();
                    String numberText = editNumber.getText().toString();
                    // Empty text does nothing. A number equal to the lamp's current source address
                    // is skipped without a message, and a number already on the network shows
                    // duplicate_address.
                    if(numberText.length() > 0) {
                        try {
                            int number = Integer.parseInt(numberText);
                            if(number > 0x7fff) Toast.makeText(LightSetNumberActivity.this, R.string.value_to_big, Toast.LENGTH_LONG).show();
                            else if( number != currentLamp.getAddress().getSrc()) {
                                // different from current address
                                if(!LampManager.containsAddress(LampManager.getNetworkAddress(), number)
                                ) {
                                    // The new unicast address is requested from the current lamp
                                    // through its network method.
                                    LampManager.callLampMethod(currentLamp, "network.setUnicastAddressByUuid", null, number);
                                } else {
                                    Toast.makeText(LightSetNumberActivity.this, R.string.duplicate_address, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NumberFormatException ex) {
                            Toast.makeText(LightSetNumberActivity.this, R.string.invalid_value, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(LightSetNumberActivity.this,
                            R.string.only_accept_one_lamp, Toast.LENGTH_LONG).show();
                }
            }
        });

        for(ViewButtonPair pair : viewButtonPairs) {
            DropEditText editView = (DropEditText) findViewById(pair.viewId);
            Button button = (Button) findViewById(pair.buttonId);
            // The field name is built from the button's layout tag, so each button's tag must name
            // a field under network.
            String fieldName = "network." + button.getTag();
            DropEditAddressBind addressBind = new DropEditAddressBind(editView, pair.addressManager);
            // When the bound value is pushed, the field command is passed to the header, which
            // processes it for the checked lamps.
            addressBinds.add(ViewBindFactory.bindCurrentFieldToDropEditAddress(addressBind, fieldName, (lamp, fName, value) -> {
                header.processCheckedLamps(LampManager.getSendFieldLampCommandProcessor(lamp, fName));
            }));
            // In mode 1 the value is pushed at once. In any other mode, the user must first
            // confirm changing several lamps.
            button.setOnClickListener(view -> {
                if(LampManager.getLampControlMode() == 1) {
                    addressBind.notifyConsumer();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.modify_address).setMessage(R.string.modify_multiple)
                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                addressBind.notifyConsumer();
                            })
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            })
                            .show();
                }
            });
        }

        // Runs before the inputs below are bound to remoteAddress's fields.
        LampManager.initPassword(remoteAddress);
        final DropEditAddressBind[] remoteAddressBind = new DropEditAddressBind[remoteAddressBindInfo.length];
        for(int i = 0; i < remoteAddressBindInfo.length; i++){
            ViewBindInfo viewBindInfo = remoteAddressBindInfo[i];
            DropEditText editTextView = (DropEditText) findViewById(viewBindInfo.getId());
            remoteAddressBind[i] = new DropEditAddressBind(editTextView);
            ViewBindFactory.bindFieldToDropEditAddress(remoteAddressBind[i], remoteAddress, viewBindInfo.getField());
            // the remote controller's network id starts from the current network address
            if(viewBindInfo.getId() == R.id.et_remote_controller_network_id) {
                remoteNetworkBind = remoteAddressBind[i];
                remoteNetworkBind.setAddress(LampManager.getNetworkAddress());
            }
        }

        Button setRemoteControlGroup = (Button)findViewById(R.id.btn_set_remote_controller_group);
        // Each bind first writes its input into remoteAddress, and then the whole entity is
        // broadcast as command 16. The loop must come first so the broadcast carries the typed
        // values.
        setRemoteControlGroup.setOnClickListener((v)->{
            for(DropEditAddressBind bind: remoteAddressBind) {
                bind.notifyConsumer();
            }
            LampManager.sendBroadcastLampCommand(
                    LampManager.createEntityCommand(16, remoteAddress)
            );
        });
        // initPublish creates addressBind and initRadar sets panelRadar. changeDeviceType and
        // processFavoriteMode, which run later, both need these.
        initTag();
        initPublish();
        initNeighbour();
        initRemoteNeighbour();
        initRadar();
        // Read before processFavoriteMode, which may turn it off when no panel is marked as
        // favourite.
        favoriteMode = getIntent().getBooleanExtra("favoriteMode", false);
        processFavoriteMode();
    }

    /**
     * Makes sure the radar panel's view exists, so panelRadar can be shown, hidden and given a
     * favourite toggle like the bound panels.
     */
    private void initRadar() {
        View view = radarPanel.getView();
        if(view == null) {
            radarPanel.createView(panelContainer);
            view = radarPanel.getView();
        }
        panelRadar = view;
    }

    /**
     * Add and remove pass the current lamp and the typed tag to the header for the checked lamps.
     * Query requests the tag field, and tag changes are shown through the tagChangeListener
     * registered here.
     */
    void initTag() {
        tagBind = new DropEditAddressBind((DropEditText) findViewById(R.id.et_tag), LampManager.getTagManager());
        findViewById(R.id.btn_set_tag).setOnClickListener(view->{
            header.processCheckedLamps(LampManager.getCallLampMethodCommandProcessor(LampManager.getCurrentLamp(), "tag.addTag", tagBind.getAddress().getAddress()));
        });
        findViewById(R.id.btn_unset_tag).setOnClickListener(view->{
            header.processCheckedLamps(LampManager.getCallLampMethodCommandProcessor(LampManager.getCurrentLamp(), "tag.removeTag", tagBind.getAddress().getAddress()));
        });
        findViewById(R.id.btn_query_tag).setOnClickListener(view->{
            LampManager.queryLampField("tag");
        });
        LampManager.addLampFieldChangedListener("tag", tagChangeListener);
    }

    /**
     * Broadcasts the typed group with command 17 to add and command 18 to delete, instead of
     * addressing the current lamp.
     */
    void initRemoteNeighbour() {
        remoteNeighbourBind = new DropEditAddressBind((DropEditText) findViewById(R.id.et_neighbour_group), LampManager.getGroupManager());
        findViewById(R.id.btn_neighbour_add).setOnClickListener(view->{
            LampManager.sendBroadcastLampCommand(LampManager.createEntityCommand(17, new AddressEntity(remoteNeighbourBind.getAddress().getAddress())));
        });

        findViewById(R.id.btn_neighbour_del).setOnClickListener(view->{
            LampManager.sendBroadcastLampCommand(LampManager.createEntityCommand(18, new AddressEntity(remoteNeighbourBind.getAddress().getAddress())));
        });
    }
    /**
     * Unlike the tag buttons, these call the neighbour methods directly on the current lamp rather
     * than through the header.
     */
    void initNeighbour() {
        neighbourBind = new DropEditAddressBind((DropEditText) findViewById(R.id.et_neighbour), LampManager.getGroupManager());
        findViewById(R.id.btn_set_neighbour).setOnClickListener(view->{
                LampManager.callLampMethod(LampManager.getCurrentLamp(), "neighbour.addNeighbour", neighbourBind.getAddress().getAddress());
        });
        findViewById(R.id.btn_unset_neighbour).setOnClickListener(view->{
            LampManager.callLampMethod(LampManager.getCurrentLamp(), "neighbour.removeNeighbour", neighbourBind.getAddress().getAddress());
        });
        findViewById(R.id.btn_query_neighbour).setOnClickListener(view->{
            LampManager.queryLampField("neighbour");
        });
    }

    /**
     * May return null, which changeDeviceType treats as a device without a publish binding.
     */
    String getPublishAddressField() { return LampManager.getPublishAddressFieldByNodeType(nodeType); }

    /**
     * Returns null for any name not in PANEL_NAMES. panelRadar is null until initRadar runs.
     */
    View getPanelByName(String name) {
        switch(name) {
            case "panelNetwork": return panelNetwork;
            case "panelRemote": return panelRemote;
            case "panelRadar": return panelRadar;
            case "panelNeighbour": return panelNeighbour;
            case "panelTag": return panelTag;
            case "panelBind": return panelBind;
        }
        return null;
    }
    /**
     * With favourite mode off, type 1 with a publish field shows the network, bind, neighbour,
     * remote and radar panels, hides the tag panel and sets the padding to GONE. Type 8 shows only
     * the network and tag panels and leaves the padding visible.
     */
    private void changeDeviceType(int newNodeType) {
        if(newNodeType == nodeType) return;
        nodeType = newNodeType;
        if(lampBind != null) {
            // Stops the previous binding from showing a lamp before a new binding may replace it.
            lampBind.accept(null);
        }

        resetPanels();
        showPanel("panelNetwork"); // all type show

        final String addrField = getPublishAddressField();
        if(addrField == null || newNodeType == 8)
        {
            // not normal device, show tag
            showPanel("panelTag");
            // hide bind
            hidePanel("panelBind");
        } else {
            showPanel("panelBind");
            if(nodeType == 9) showPanel("panelTag");
            else hidePanel("panelTag");
            lampBind = ViewBindFactory.bindCurrentAutoUpdateFieldToDropEditAddress(addressBind, addrField);
        }

        if(newNodeType == 1) {
            showPanel("panelNeighbour");
            showPanel("panelRemote");
            showPanel("panelRadar");
        } else {
            hidePanel("panelNeighbour");
            hidePanel("panelRemote");
            hidePanel("panelRadar");
        }

        // panelSet always has a radar entry here, because both branches above set it.
        paddingView.setVisibility(panelSet.get("panelRadar") ? View.GONE : View.VISIBLE);
    }

    private void resetPanels(){
        panelSet.clear();
    }
    private void showPanel(String name) {
        // In favourite mode, a panel asked to show stays hidden unless it is marked as favourite.
        // hidePanel ignores favourites.
        showPanel(name, !favoriteMode || FieldBindInfo.isFavorite(name));
    }
    private void hidePanel(String name) {
        showPanel(name, false);
    }
    private void showPanel(String name, boolean show) {
        // Records the decision so that changeDeviceType can read it back.
        panelSet.put(name, show);
        getPanelByName(name).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void initPublish() {
        // addressBind is created here but is bound to a lamp field only in changeDeviceType, once
        // the node type gives a publish field.
        addressBind = new DropEditAddressBind((DropEditText) findViewById(R.id.et_name), LampManager.getTagManager());
        btnBind.setOnClickListener(view->{ addressBind.notifyConsumer(); });
        // Queries the field chosen for the node type shown at the time of the click.
        findViewById(R.id.btn_query).setOnClickListener(view->{
            LampManager.queryLampField(getPublishAddressField());
        });
    }
}
