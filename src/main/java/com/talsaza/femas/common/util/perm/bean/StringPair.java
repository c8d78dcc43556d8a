package com.talsaza.femas.common.util.perm.bean;

/** Two texts shown together: a title (first) and a message (second). */
public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
