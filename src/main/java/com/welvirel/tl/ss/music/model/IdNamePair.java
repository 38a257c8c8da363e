/*
 * Pairs a numeric id with a name in two public, mutable fields.
 */
package com.welvirel.tl.ss.music.model;

public class IdNamePair {

    public IdNamePair(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long id;

    public String name;
}
