package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampDPIDRange;
import com.telroto.lightcontrol.command.annotation.LampOpCode;

/**
 * Holds up to 31 tags: positions 0 to 6 live in tags, and positions 7 to 30 live in three
 * TagGroups of 8.
 */
public class Tag {

    @LampDPID(value = 0x04)
    @CommandPart
    int tagSwitch = 1;

    @LampDPID(value = 0x05)
    @CommandPart(offset = 1)
    int tagCount = 0;

    @CommandPart(offset = 2, length = 0, type = CommandPart.Type.ADDRESS_ARRAY)
    @AddressValueBind(AddressValueBind.BindType.TAG)
    int[] tags = new int[7];


    /**
     * The constructor fills all three groups, so getTag and setTag never read a null group.
     */
    @LampDPIDRange(min = 0x01, max = 0x03)
    TagGroup[] tagGroup = new TagGroup[3];

    /**
     * Instantiates a new Tag.
     */
    public Tag() {
        for (int i = 0; i < tagGroup.length; i++) {
            tagGroup[i] = new TagGroup();
        }
    }

    /**
     * Gets tag switch.
     *
     * @return the tag switch
     */
    public int getTagSwitch() {
        return tagSwitch;
    }

    /**
     * Sets tag switch.
     *
     * @param tagSwitch the tag switch
     */
    public void setTagSwitch(int tagSwitch) {
        this.tagSwitch = tagSwitch;
    }

    /**
     * Gets tag count.
     *
     * @return the tag count
     */
    public int getTagCount() {
        return tagCount;
    }

    /**
     * Sets tag count.
     *
     * @param tagCount the tag count
     */
    public void setTagCount(int tagCount) {
        this.tagCount = tagCount;
    }


    /**
     * Gets tag group.
     *
     * @return the tag group
     */
    public TagGroup[] getTagGroup() {
        return tagGroup;
    }

    /**
     * Sets tag group.
     *
     * @param tagGroup the tag group
     */
    public void setTagGroup(TagGroup[] tagGroup) {
        this.tagGroup = tagGroup;
    }


    /**
     * 获取指定位置的tag
     *
     * @param tagPos tag的位置
     * @return tag值，位置超出数量时返回0
     */
    public int getTag(int tagPos) {
        // Positions at or beyond tagCount read as 0 whatever is still stored. Example: tagPos 20
        // becomes 13, giving group 1, index 5. tagPos 30 becomes 23, giving group 2, index 7.
        if (tagPos >= tagCount) {
            return 0;
        } else if (tagPos < 7) {
            return tags[tagPos];
        } else {
            tagPos -= 7;
            int gpIndex = tagPos >> 3;
            TagGroup tagGroup = this.tagGroup[gpIndex];
            int index = tagPos & 0x07;
            return tagGroup.getTags()[index];
        }
    }

    /**
     * Sets tag.
     *
     * @param tagPos the tag pos
     * @param tag    the tag
     */
    public void setTag(int tagPos, int tag) {

        // Writes at or beyond tagCount are dropped silently, so the count must be raised before a
        // new slot is written.
        if (tagPos < tagCount) {
            if (tagPos < 7) {
                this.tags[tagPos] = tag;
            } else {
                tagPos -= 7;
                int gpIndex = tagPos >> 3;
                TagGroup tagGroup = this.tagGroup[gpIndex];
                int index = tagPos & 0x07;
                tagGroup.getTags()[index] = tag;
            }
        }

    }

    /**
     * 查找指定的 tag
     *
     * @param tag Tag值，即灯的地址。
     * @return 此Tag所在的位置。若不存在，返回-1。
     */
    public int findTag(int tag) {
        // The scan never looks past position 30, the last one that storage can hold.
        for (int tagPos = 0; tagPos < Math.min(tagCount, 31); tagPos++) {
            if (this.getTag(tagPos) == tag) {
                return tagPos;
            }
        }
        return -1;
    }

    /**
     * 添加tag数量不能超过31个
     *
     * @param tag tag地址
     * @return 如果成功，返回Tag的位置；否则返回-1
     */
    @LampDPID(value = 0x06)
    public int addTag(@CommandPart(type = CommandPart.Type.ADDRESS) int tag) {
        // The limit 31 is 7 inline tags plus 3 groups of 8.
        if (tagCount < 31) {
            // The post-increment passes the old count as the position, but tagCount is already
            // larger when setTag checks it, so the write is accepted.
            setTag(tagCount++, tag);
            return tagCount - 1;
        }
        return -1;
    }

    /**
     * 删除tag
     *
     * @param tag tag地址
     */
    @LampDPID(value = 0x07)
    public void removeTag(@CommandPart(type = CommandPart.Type.ADDRESS) int tag) {
        // Only the first matching position is removed; duplicates further on stay.
        int tagPos = findTag(tag);
        if (tagPos >= 0) {
            while (tagPos < tagCount - 1) {
                setTag(tagPos, getTag(tagPos + 1));    //删除掉一个Tag后，把所有Tag前移一位
                tagPos += 1;
            }
            tagCount -= 1;
        }

    }

    /**
     * 清除所有的tag
     */
    @LampDPID(value = 0x08)
    public void clearTag() {
        // Stored values are left in place; getTag reports 0 for them until they are overwritten.
        tagCount = 0;
    }


    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFFFFFF)
    @LampOpCode(value = 0x5D)
    @LampDPID(value = 0x05)
    Report report = new Report();

    /**
     * Gets report.
     *
     * @return the report
     */
    public Report getReport() {
        return report;
    }

    /**
     * Sets report.
     *
     * @param report the report
     */
    public void setReport(Report report) {
        this.report = report;
    }


    /**
     * Get tags int [ ].
     *
     * @return the int [ ]
     */
    public int[] getTags() {
        return tags;
    }

    /**
     * Sets tags.
     *
     * @param tags the tags
     */
    public void setTags(int[] tags) {
        this.tags = tags;
    }
}
