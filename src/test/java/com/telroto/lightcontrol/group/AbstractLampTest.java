/*
 * Checks the fixed values that each lamp kind (group, node, tag, password and network) reports for
 * type, prefix, group, network and addresses, using one instance of each.
 */
package com.telroto.lightcontrol.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AbstractLampTest {

    // Each kind keeps the type, prefix and group its interface gives it; nothing loops.
    @Test
    public void kindsKeepTheirInterfaceDefaults() {
        LampGroup group = new LampGroup(0xc002);
        LampNode node = new LampNode(5);
        // The node's group address comes from the group it is given, here 0xc002.
        node.setGroup(group);
        Tag tag = new Tag(0x8003);
        LampPassword password = new LampPassword(7);
        LampNetwork network = new LampNetwork(3);

        assertEquals(ILamp.TYPE_GROUP, group.getType());
        assertEquals("#", group.getPrefix());
        assertSame(group, group.getGroup());
        // A group reports 0xffff as its node address.
        assertEquals(0xffff, group.getNodeAddress());
        assertEquals(ILamp.TYPE_NODE, node.getType());
        assertEquals("!", node.getPrefix());
        assertEquals(0xc002, node.getGroupAddress());
        assertEquals(ILamp.TYPE_TAG, tag.getType());
        assertEquals(":", tag.getPrefix());
        // A tag made with 0x8003 reports 0xc000 as its group address, not its own address.
        assertEquals(0xc000, tag.getGroupAddress());
        assertEquals(ILamp.TYPE_PASSWORD, password.getType());
        assertEquals("", password.getPrefix());
        assertEquals(ILamp.TYPE_NETWORK, network.getType());
        assertSame(network, network.getNetwork());
        // A network is its own network but has no group.
        assertNull(network.getGroup());
    }
}
