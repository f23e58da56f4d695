/*
 * A mutable record pairing two media ids with a double mark and an analysis date, plus its own id,
 * all set and read through plain accessors.
 */
package com.bellarix.combocleaner.entities;

public final class MediaSimilarity {
    public static final int $stable = 8;
    private long analyzeDate;
    private long id;
    /**
     * No range check is made, so any double, even a negative one or NaN, is stored as given.
     */
    private double mark;
    /**
     * Both ids are stored as given; nothing here orders them or rejects equal ids.
     */
    private long media01Id;
    private long media02Id;

    public final long getAnalyzeDate() {
        return this.analyzeDate;
    }

    public final long getId() {
        return this.id;
    }

    public final double getMark() {
        return this.mark;
    }

    public final long getMedia01Id() {
        return this.media01Id;
    }

    public final long getMedia02Id() {
        return this.media02Id;
    }

    public final void setAnalyzeDate(long analyzeDate) {
        this.analyzeDate = analyzeDate;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setMark(double mark) {
        this.mark = mark;
    }

    public final void setMedia01Id(long media01Id) {
        this.media01Id = media01Id;
    }

    public final void setMedia02Id(long media02Id) {
        this.media02Id = media02Id;
    }
}
