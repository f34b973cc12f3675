/*
 * Checks that Neighbour and Tag remove an address from the front of their lists by shifting the
 * later entries down, keeping the count and the order of the rest.
 */
package com.telroto.lightcontrol.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RemovalTest {

    // Removing an entry shifts the later ones down and keeps the last one.
    @Test
    public void removingFirstOfThreeKeepsTheOthers() {
        Neighbour neighbour = new Neighbour();
        Tag tag = new Tag();
        // The same three addresses go into both lists, so the two removals can be compared entry
        // for entry.
        for (int address : new int[]{0xc001, 0xc002, 0xc003}) {
            neighbour.addNeighbour(address);
            tag.addTag(address);
        }
        neighbour.removeNeighbour(0xc001);
        tag.removeTag(0xc001);

        assertEquals(2, neighbour.getNeighbourCount());
        assertEquals(0xc002, neighbour.getNeighbour(0));
        assertEquals(0xc003, neighbour.getNeighbour(1));
        assertEquals(2, tag.getTagCount());
        assertEquals(0xc002, tag.getTag(0));
        assertEquals(0xc003, tag.getTag(1));
    }
}
