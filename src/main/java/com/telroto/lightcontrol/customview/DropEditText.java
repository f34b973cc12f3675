package com.telroto.lightcontrol.customview;

import android.content.Context;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.telroto.lightcontrol.R;

/**
 * An edit field with an arrow that opens a drop-down list of the adapter's rows. The field is
 * found by id dropview_edit; what a picked row does to the field is up to the item click listener,
 * which gets the row's position unchanged.
 */
public class DropEditText extends LinearLayout {
    private EditText editText;
    private ImageButton dropButton;
    private ListPopupWindow popup;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    public DropEditText(Context context) {
        this(context, null);
    }

    public DropEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.drop_edit_text, this, true);
        editText = findViewById(R.id.dropview_edit);
        dropButton = findViewById(R.id.drop_button);
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        // The row click is handed on as it comes, and the list closes afterwards.
        popup.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(parent, view, position, id);
            popup.dismiss();
        });
        dropButton.setOnClickListener(v -> {
            if (popup.isShowing())
                popup.dismiss();
            else if (adapter != null)
                popup.show();
        });
    }

    /**
     * The list follows the adapter's notifyDataSetChanged while it is shown.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        popup.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * Locks or unlocks the field and the arrow; locking closes the list.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        dropButton.setEnabled(enabled);
        if (!enabled)
            popup.dismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        popup.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Every DropEditText holds an EditText with the same id, so the inner views keep no state of
     * their own; otherwise one field's saved text would be restored into all of them.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
