/*
 * Wraps the system clipboard as a singleton and pushes non-empty text to registered listeners each
 * time the primary clip changes. A newly added listener also gets the current text once, half a
 * second later on the main thread. Clips without text in their first item count as absent.
 */
package com.telroto.lightcontrol.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telroto.lightcontrol.function.Consumer;

import java.util.ArrayList;
import java.util.List;

public class Clipboard {

    final Context context;
    Handler handler = new Handler(Looper.getMainLooper());
    List<Consumer<String>> listeners = new ArrayList<>();
    private final ClipboardManager clipboardManager;

    static Clipboard instance;

    private Clipboard(Context context) {
        // The application context is kept so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
        clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboardManager.addPrimaryClipChangedListener(this::checkClipboard);
    }

    private void checkClipboard() {
        String text = getClipboardText();
        if (text != null) {
            if (!text.isEmpty()) {
                notifyTextListeners(text);
            }
        }
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static Clipboard getInstance(Context context) {
        if (instance == null) {
            instance = new Clipboard(context);
        }
        return instance;
    }

    public void addTextListener(Consumer<String> listener) {
        listeners.add(listener);
        // The delayed check captures the listener itself, so it still fires if the listener is
        // removed within the 500 ms.
        handler.postDelayed(() -> {
            if (clipboardManager.hasPrimaryClip()) {
                String text = getClipboardText();
                if (text != null) {
                    if (!text.isEmpty()){
                        listener.accept(text);
                    }
                }
            }
        }, 500);

    }

    public void removeTextListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    private void notifyTextListeners(String clipboardText) {
        for (Consumer<String> listener : listeners) {
            listener.accept(clipboardText);
        }
    }

    public String getClipboardText() {
        ClipData clip = clipboardManager.getPrimaryClip();
        // Returns null both when there is no clip and when the clip has no items, so callers treat
        // the two cases the same way.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Non-text clips (e.g. URIs or intents) have no text
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public boolean isClipboardAvailable() {
        return clipboardManager.hasPrimaryClip();
    }

}
