/*
 * Event fired by an item's checkbox carrying its new checked state; handlers register for
 * ITEM_SELECTION_EVENT_TYPE, a subtype of Event.ANY.
 */
package me.briradex.itunes_backup_explorer.ui;

import javafx.event.Event;
import javafx.event.EventType;

public class ItemSelectionEvent extends Event {
    // 定义事件类型
    public static final EventType<ItemSelectionEvent> ITEM_SELECTION_EVENT_TYPE = new EventType<>(Event.ANY, "ITEM_SELECTION");

    private final boolean selected;

    public ItemSelectionEvent(Object source, boolean selected) {
        super(source, null, ITEM_SELECTION_EVENT_TYPE);
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
