/*
 * A mutable record for one media file: its id, modification date, an optional OpenCV Mat, an
 * optional group id and an int tmpVal, all set and read through plain accessors.
 */
package com.bellarix.combocleaner.entities;

import org.jetbrains.annotations.Nullable;
import org.opencv.core.Mat;

public final class MediaSimFile {
    public static final int $stable = 8;
    private long id;
    private long modificationDate;
    private int tmpVal;

    /**
     * Boxed Long, so an unassigned group stays null and is distinct from group 0.
     */
    @Nullable
    private Long simGroupId;

    /**
     * Null until setFeature is called; the field holds the Mat reference it is given.
     */
    @Nullable
    private Mat feature;

    @Nullable
    public final Mat getFeature() {
        return this.feature;
    }

    public final long getId() {
        return this.id;
    }

    public final long getModificationDate() {
        return this.modificationDate;
    }

    @Nullable
    public final Long getSimGroupId() {
        return this.simGroupId;
    }

    public final int getTmpVal() {
        return this.tmpVal;
    }

    public final void setFeature(@Nullable Mat feature) {
        this.feature = feature;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public final void setSimGroupId(@Nullable Long simGroupId) {
        this.simGroupId = simGroupId;
    }

    public final void setTmpVal(int tmpVal) {
        this.tmpVal = tmpVal;
    }
}
