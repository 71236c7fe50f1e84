/*
 * Describes a sync for one scheme and account, with a stage plus byte and item counters. Unlike
 * the other events here it is mutable: its setters let one instance be updated as the sync moves
 * through its stages.
 */
package com.prilenex.android.ui.event;

public class OnSyncEvent {
    final String scheme;
    private final String accountTitle;

    /**
     * The constructor always replaces this null default, though setStage may later store null
     * again.
     */
    private SyncStage stage = null;
    /**
     * Counters start at zero and are never checked against each other; bytesDone 512 of bytesTotal
     * 2048 gives 25%, but with a total of 0 an integer division throws.
     */
    private long bytesDone = 0;
    private long bytesTotal = 0;
    private int itemsDone = 0;
    private int itemsTotal = 0;

    public OnSyncEvent(String scheme, String accountTitle, SyncStage stage) {
        this.scheme = scheme;
        this.stage = stage;
        this.accountTitle = accountTitle;
    }

    public String getScheme() {
        return scheme;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    /**
     * The setter name differs from the field and getter: it writes itemsDone.
     */
    public void setItemsCompleted(int itemsDone) {
        this.itemsDone = itemsDone;
    }

    public int getItemsDone() {
        return itemsDone;
    }

    public void setItemsTotal(int itemsTotal) {
        this.itemsTotal = itemsTotal;
    }

    public int getItemsTotal() {
        return itemsTotal;
    }

    public void setStage(SyncStage stage) {
        this.stage = stage;
    }

    public SyncStage getStage() {
        return stage;
    }

    public String getAccountTitle() {
        return accountTitle;
    }

    public enum SyncStage {
        STARTED,
        PROGRESS,
        FINISHED
    }
}
