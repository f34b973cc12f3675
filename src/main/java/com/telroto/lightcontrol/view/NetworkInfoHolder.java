/*
 * Drives the network status strip of an activity: a drop-down network selector, a debug-mode
 * toggle and three status icons for the local device, the remote WebSocket link and the MQTT
 * gateway. attachView wires everything by registering listeners with LampManager and the
 * application. detachView removes those same listener instances, so the two calls form a pair,
 * with attachView first. Each status callback maps a connection state to a small int code, and
 * Indicator turns that code into the activated and selected flags of an ImageView.
 */
package com.telroto.lightcontrol.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DrawableVerticalToggleButton;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.LampNetwork;
import com.telroto.lightcontrol.mqtt.MqttHandler;
import com.telroto.lightcontrol.network.websocket.WebSocketClientService;

public class NetworkInfoHolder {
	/**
	 * Status codes are bit sets read by Indicator.changeStatus: value 1 sets activated and value 2
	 * sets selected, so BAD=0 clears both, GOOD=1 is activated only, NORMAL=2 is selected only and
	 * WORKING=3 sets both.
	 */
	public static final int COLOR_STATUS_BAD        = 0;
	public static final int COLOR_STATUS_GOOD       = 1;
	public static final int COLOR_STATUS_NORMAL     = 2;
	public static final int COLOR_STATUS_WORKING    = 3;
	/**
	 * Masks, and their cleared results, used to test the two bits of a status code.
	 */
	public static final int COLOR_STATUS_ACTIVATED    = 1;
	public static final int COLOR_STATUS_NOT_ACTIVATED = 0;
	public static final int COLOR_STATUS_SELECTED   = 2;
	public static final int COLOR_STATUS_NOT_SELECTED  = 0;

	Consumer<Boolean> deviceOpenedListener;
	/**
	 * Kept in a field so that detachView removes the same instance that attachView added.
	 */
	Consumer<MqttHandler.Status> gatewayOpenedListener = this::updateGatewayStatus;
	/**
	 * Main-looper handler through which WebSocket callbacks are reposted before they touch views.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	Indicator indicatorDevice, indicatorRemote, indicatorGateway;
	DropEditAddressBind dropEditAddressBind;
	@BindView(R.id.debug_mode)
	DrawableVerticalToggleButton btnDebugMode;
	private LightControlApplication application;

	public void attachView(Activity activity) {
		// Extra entry with address -1, named from the "all" string, placed first in the drop-down;
		// its toString is empty.
		LampNetwork first = new LampNetwork(-1) {
			{
				setName(activity.getString(R.string.all));
			}

			@Override
			public String toString() {
				return "";
			}
		};
		dropEditAddressBind = new DropEditAddressBind((DropEditText) activity.findViewById(R.id.et_network_id_input), LampManager.getNetworkManager()) {
			@Override
			protected String getEditName(ILamp value) {
				// Selecting the first entry leaves the edit text empty instead of showing its
				// name.
				if (value.getAddress() == first.getAddress()) {
					return "";
				} else {
					return super.getEditName(value);
				}
			}
		}
				.addFirst(first)
				.setOnAddressChangedListener(lamp -> {
					LampManager.setNetworkAddress(lamp.getAddress());
				})
		;
		// Shows the current address before the listeners below are wired.
		dropEditAddressBind.setAddress(LampManager.getNetworkAddress());
		// Must be set before any Indicator is built, because Indicator's constructor looks up its
		// view through this field.
		this.activity = activity;
		// Fills btnDebugMode, so it has to come before the listener setup below.
		ButterKnife.bind(this, activity);
		btnDebugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The toggle shows "debug on" while the stored flag means "debug disabled", hence
				// the inversion here and when the toggle is initialised.
				LampManager.setDisableDebug(!isChecked);
			}
		});
		btnDebugMode.setChecked(!LampManager.isDisableDebug());
		// The listener reference is kept for removal in detachView.
		LampManager.addNetworkAddressListener(networkAddressListener = dropEditAddressBind::setAddress);
		application = (LightControlApplication) activity.getApplication();
		// Registers the boolean changeStatus overload, which only toggles the activated flag.
		application.addDeviceOpenedListener(deviceOpenedListener = (indicatorDevice = new Indicator(R.id.iv_status_comm))::changeStatus);
		indicatorRemote = new Indicator(R.id.iv_status_remote);
		// The status returned on connect is shown at once; later changes arrive through listener.
		notifyStatus(application.connectWebSocketService(listener), "");
		indicatorGateway = new Indicator(R.id.iv_status_mqtt);
		// Added only after indicatorGateway exists, since updateGatewayStatus writes to it.
		application.addGatewayStatusListener(gatewayOpenedListener);
	}

	public void detachView() {
		application.removeGatewayStatusListener(gatewayOpenedListener);
		application.removeDeviceOpenedListener(deviceOpenedListener);
		application.disconnectWebSocketService(listener);
		LampManager.removeNetworkAddressListener(networkAddressListener);
		dropEditAddressBind.setOnAddressChangedListener(null);
		dropEditAddressBind.detach();
	}

	/**
	 * Each callback is reposted to the main looper, so notifyStatus and the view update run on the
	 * UI thread whatever thread reports the change.
	 */
	WebSocketClientService.IRemoteDeviceListener listener = (status, error) -> handler.post(() -> notifyStatus(status, error));

	/**
	 * Failed, Received and Sending return early and leave the icon unchanged; Connected is WORKING
	 * for a remote device and GOOD otherwise.
	 */
	private void notifyStatus(WebSocketClientService.IRemoteDeviceListener.Status status, String error) {
		boolean remote = application.isRemoteDevice();
		// Remains BAD for a local Disconnected and for any status the switch does not list.
		int colorStatus = COLOR_STATUS_BAD;
		switch (status) {
		case Failed:
		case Received:
		case Sending:
			return;
		case Disconnected:
			// a disconnected remote device is shown like a connecting one
			if (!remote) {
				break;
			}
		case Registered:
		case Authorizing:
		case Connecting:
			colorStatus = COLOR_STATUS_NORMAL;
			break;
		case Connected:
			colorStatus = remote ? COLOR_STATUS_WORKING : COLOR_STATUS_GOOD;
			break;
		}
		indicatorRemote.changeStatus(colorStatus);
	}

	/**
	 * Connected shows GOOD, Connecting and Reconnecting show NORMAL, and every other gateway
	 * status falls back to BAD.
	 */
	void updateGatewayStatus(MqttHandler.Status status) {
		int colorStatus = COLOR_STATUS_BAD;
		switch (status) {
		case Connected:
			colorStatus = COLOR_STATUS_GOOD;
			break;
		case Connecting:
		case Reconnecting:
			colorStatus = COLOR_STATUS_NORMAL;
			break;
		}
		indicatorGateway.changeStatus(colorStatus);
	}

	private Activity activity;
	private LampManager.INetworkAddressListener networkAddressListener;

	class Indicator {
		final ImageView ivStatus;

		public Indicator(int id) {
			ivStatus = activity.findViewById(id);
		}

		public void changeStatus(int status) {
			// Example: WORKING is 3, 3 & 1 = 1 so activated is set, and 3 & 2 = 2 so selected is
			// set.
			ivStatus.setActivated((status & COLOR_STATUS_ACTIVATED) != COLOR_STATUS_NOT_ACTIVATED);
			ivStatus.setSelected((status & COLOR_STATUS_SELECTED) != COLOR_STATUS_NOT_SELECTED);
		}

		/**
		 * Used for the device indicator; it leaves the selected flag untouched.
		 */
		public void changeStatus(boolean enabled) {
			ivStatus.setActivated(enabled);
		}
	}
}
