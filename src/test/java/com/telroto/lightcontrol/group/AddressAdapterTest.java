/*
 * Checks that an AddressAdapter built from a TagManager lists the chosen first address at the top
 * and does not list it again among the rest.
 */
package com.telroto.lightcontrol.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressAdapterTest {

    // Lamps are equal on type and address, so a fresh copy of the first address replaces it.
    @Test
    public void firstAddressIsListedOnce() {
        TagManager tags = new TagManager();
        // add returns the new address, which get later looks up.
        int first = tags.add(1);
        int second = tags.add(2);
        AddressManager.AddressAdapter adapter = tags.createAdapter(RuntimeEnvironment.getApplication(), false);
        // second becomes the first address, so the expected order is second then first, with the
        // count still two.
        adapter.setFirstAddress(tags.get(second));

        assertEquals(2, adapter.getCount());
        assertEquals(second, adapter.getItem(0).getAddress());
        assertEquals(first, adapter.getItem(1).getAddress());
        // A tag and a group with the same address are not equal, because type takes part in
        // equality.
        assertNotEquals(tags.get(first), new LampGroup(first));
    }
}
