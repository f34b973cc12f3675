/*
 * Tracks which dotted field paths still need to be queried, using a FIFO queue of pending paths,
 * at most one path in flight, and the last update time of each path. addFieldToQuery queues a path
 * only when neither it nor any ancestor has been updated and it is not queued already.
 * getNextFieldToQuery hands out the queue head as the in-flight path. updateField records the
 * time, then drops that path and its sub-paths from the queue, which frees the in-flight slot.
 */
package com.telroto.lightcontrol.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LampUpdate {
	String currentQueryField;
	List<String> fieldQueryQueue = new ArrayList<>();
	Map<String, Date> updateMap = new TreeMap<>();

	public String getCurrentQueryField() {
		return currentQueryField;
	}

	public boolean isQuerying() {
		return currentQueryField != null;
	}

	/**
	 * Returns null while a query is in flight and leaves the head in the queue; only updateField
	 * removes it, so a current field that never gets updated blocks every later one.
	 */
	public String getNextFieldToQuery() {
		if (currentQueryField == null && !fieldQueryQueue.isEmpty())
			return currentQueryField = fieldQueryQueue.get(0);
		else
			return null;
	}

	public void addFieldToQuery(String field) {
		if (needUpdate(field) && !fieldQueryQueue.contains(field)) {
			fieldQueryQueue.add(field);
		}
	}

	public void addFieldsToQuery(String fields[]) {
		for (String field : fields) {
			addFieldToQuery(field);
		}
	}

	/**
	 * An update to any ancestor counts: once "a" is updated, "a.b.c" no longer needs one.
	 */
	public boolean needUpdate(String field) {
		return getFieldUpdateTime(field) == null;
	}

	public void updateField(String field) {
		Date now = new Date();
		updateMap.put(field, now);
		Iterator<String> iter = fieldQueryQueue.iterator();
		while (iter.hasNext()) {
			// For field "a.b", the entries "a.b" and "a.b.c" are removed, but "a.bc" stays because
			// the character after the prefix is 'c'.
			String otherField = iter.next();
			// drop the field itself and all of its dotted sub-fields
			if (otherField.startsWith(field)
					&& (otherField.length() == field.length() || otherField.charAt(field.length()) == '.')) {
				// Clearing the in-flight path lets getNextFieldToQuery hand out the next head.
				if (otherField.equals(currentQueryField))
					currentQueryField = null;
				iter.remove();
			}
		}
	}

	/**
	 * For "a.b.c", checks "a", "a.b" and "a.b.c" in turn and returns the latest time found among
	 * them, or null if none was ever recorded.
	 */
	public Date getFieldUpdateTime(String field) {
		Date lastUpdate = null;
		String parts[] = field.split("\\.");
		String parentField = "";
		for (String part : parts) {
			String thisField = parentField + part;
			if (updateMap.containsKey(thisField)) {
				Date thisUpdate = updateMap.get(thisField);
				if (lastUpdate == null || lastUpdate.compareTo(thisUpdate) < 0)
					lastUpdate = thisUpdate;
			}
			parentField = thisField + ".";
		}
		return lastUpdate;
	}
}
