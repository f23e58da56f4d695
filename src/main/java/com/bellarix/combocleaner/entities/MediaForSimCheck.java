/*
 * A mutable holder for a pair of media ids, set and read through plain accessors; both stay 0
 * until set.
 */
package com.bellarix.combocleaner.entities;

public final class MediaForSimCheck {
    public static final int $stable = 8;
    private long media1id;
    private long media2id;

    public final long getMedia1id() {
        return this.media1id;
    }

    public final long getMedia2id() {
        return this.media2id;
    }

    public final void setMedia1id(long media1id) {
        this.media1id = media1id;
    }

    public final void setMedia2id(long media2id) {
        this.media2id = media2id;
    }
}
