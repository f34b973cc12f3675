/*
 * Drives the group drop-down in SetTagActivity. The test registers group 5 with LampManager's
 * group manager, opens the drop-down by clicking its button, and reads the ListPopupWindow that
 * Robolectric last recorded. The list should hold the all-groups entry followed by that group, and
 * the group's row should show its full name. Clicking the row should set the send address, put the
 * group's short text into the field and close the popup.
 */
package com.telroto.lightcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.toolbox.setTag.SetTagActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DropEditAddressBindTest {
    @Test
    public void headerGroupListOffersKnownGroupsAndPickedRowBecomesSendAddress() {
        // Later checks compare against the address that add returns, not against the 5 passed in.
        int group = LampManager.getGroupManager().add(5);
        // setup() takes the activity through create, start and resume, so its views exist when
        // they are looked up.
        SetTagActivity activity = Robolectric.buildActivity(SetTagActivity.class).setup().get();
        DropEditText selectGroup = activity.findViewById(R.id.select_group);

        selectGroup.findViewById(R.id.drop_button).performClick();
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListAdapter adapter = popup.getListView().getAdapter();
        // the header's "all groups" entry first, then the known group
        assertEquals(2, adapter.getCount());
        assertEquals(65535, ((ILamp) adapter.getItem(0)).getAddress());
        ILamp known = (ILamp) adapter.getItem(1);
        assertEquals(group, known.getAddress());
        // With a null convertView, the adapter must build a new row; the name is expected in that
        // row's R.id.network TextView.
        View row = adapter.getView(1, null, popup.getListView());
        assertEquals(known.getFullName(), ((TextView) row.findViewById(R.id.network)).getText().toString());

        // Taps position 1, the known group; the send address, field text and dismissal asserted
        // below must all follow from this one click.
        popup.getListView().performItemClick(row, 1, adapter.getItemId(1));
        assertEquals(group, LampManager.getSendAddress());
        assertEquals(known.getSimpleString(), selectGroup.getText().toString());
        assertFalse(popup.isShowing());
    }
}
