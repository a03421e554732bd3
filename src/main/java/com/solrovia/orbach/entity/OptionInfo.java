/*
 * One product option's id and name from the server's answer.
 */
package com.solrovia.orbach.entity;

public class OptionInfo {
    public final long id;
    public final String name;

    public OptionInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
