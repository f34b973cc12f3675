/*
 * Base class for one lamp-field control. createView inflates the subclass layout into a parent,
 * sets the label, sets up the favourite toggle and resend button, and then builds the consumer
 * that accept forwards each lamp to. The favourites set is static and shared by every instance; it
 * is read from and written to a private SharedPreferences file. The instance setFavorite saves at
 * once, while the static one changes memory only. accept needs createView first, since
 * lampConsumer is null until then.
 */
package com.telroto.lightcontrol.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

import java.util.HashSet;
import java.util.Set;

public abstract class FieldBindInfo implements Consumer<Lamp> {
    public static final String FAVORITES = "Favorites";

    /**
     * Names of the fields marked as favourites, shared by all instances.
     */
    static Set<String> favorites = new HashSet<>();

    public static void loadFavorites(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
        // Copies the stored set because the set returned by getStringSet must not be modified; the
        // current set is the default when nothing is stored.
        favorites = new HashSet<>(pref.getStringSet(FAVORITES, favorites));
    }

    public static void saveFavorites(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putStringSet(FAVORITES, favorites);
        // commit writes synchronously and blocks until the write finishes.
        edit.commit();
    }

    public static boolean isFavorite(String fieldName) {
        return favorites.contains(fieldName);
    }

    /**
     * Changes memory only; saveFavorites must be called to keep the change.
     */
    public static void setFavorite(String fieldName, boolean isFavorite) {
        if (isFavorite)
            favorites.add(fieldName);
        else
            favorites.remove(fieldName);
    }

    protected Context context;
    final String fieldName;
    final int nameId;
    protected Lamp lamp;
    protected Consumer<Lamp> lampConsumer;
    protected View view;
    boolean favoriteEnabled;

    @Override
    public void accept(Lamp lamp) {
        this.lamp = lamp;
        lampConsumer.accept(lamp);
    }

    public View getView() {
        return view;
    }

    /**
     * Stops a bind that follows the current lamp, for when the screen goes.
     */
    public void detach() {
        // Only a consumer that follows the current lamp is detached; any other is left as is.
        if (lampConsumer instanceof CurrentLampBind)
            ((CurrentLampBind<?, ?>) lampConsumer).detach();
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getNameId() {
        return nameId;
    }

    public boolean isFavorite() {
        return isFavorite(fieldName);
    }

    public void setFavorite(boolean isFavorite) {
        if (isFavorite)
            favorites.add(fieldName);
        else
            favorites.remove(fieldName);
        // Needs the context set by createView; the toggle that calls this is wired only there.
        saveFavorites(context);
    }

    public void enableFavorite() {
        favoriteEnabled = true;
    }

    public void disableFavorite() {
        favoriteEnabled = false;
    }

    public FieldBindInfo(String fieldName, int nameId) {
        this.fieldName = fieldName;
        this.nameId = nameId;
    }

    public void createView(View parent) {
        // An Error is thrown, not an exception, so a catch of Exception does not stop it.
        if (!(parent instanceof ViewGroup))
            throw new Error("Invalid view parent");

        context = parent.getContext();
        ViewGroup viewParent = (ViewGroup)parent;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with the parent for its layout params but not attached, then added explicitly.
        view = inflater.inflate(getLayoutId(), viewParent, false);
        viewParent.addView(view);

        TextView textView = view.findViewById(getTextId());
        if (textView != null)
            textView.setText(nameId);

        // A field without a command cannot be a favourite, whatever enableFavorite set;
        // enableFavorite must run before createView to count.
        if (isFavoriteDisabled())
            favoriteEnabled = false;
        ToggleButton favButton = view.findViewById(R.id.favorite);
        if (favButton != null) {
            // INVISIBLE keeps the button's space in the layout; without a toggle in the layout,
            // favourites are turned off.
            favButton.setVisibility(favoriteEnabled? View.VISIBLE : View.INVISIBLE);
            favButton.setChecked(isFavorite());
            if (favoriteEnabled)
                favButton.setOnCheckedChangeListener((v, isChecked) -> setFavorite(isChecked));
        } else
            favoriteEnabled = false;

        // view is already set when createConsumer and processControls run.
        lampConsumer = createConsumer();
        processControls();
    }

    public boolean isFavoriteDisabled() {
        return !LampManager.hasFieldCommand(fieldName);
    }

    protected void processControls() {
        Button sendButton = view.findViewById(R.id.resend_command);
        if (sendButton != null) {
            if (LampManager.hasFieldCommand(fieldName)) {
                sendButton.setVisibility(View.VISIBLE);
                // Does nothing before a lamp is accepted; commitValue runs first so that the lamp
                // holds the control's value before the field is sent.
                sendButton.setOnClickListener(v -> {
                    if (lamp != null) {
                        commitValue();
                        LampManager.sendLampField(lamp, fieldName);
                    }
                });
            } else
                sendButton.setVisibility(View.GONE);
        }
    }

    protected abstract Consumer<Lamp> createConsumer();
    /**
     * Does nothing by default; subclasses override it to write their control's value into the
     * lamp.
     */
    public void commitValue() {};
    protected int getTextId() {
        return R.id.control_name;
    }
    protected abstract int getLayoutId();

    @Override
    public abstract FieldBindInfo clone();
}
