/*
 * Holds a colour's name, as read from the product answer.
 */
package com.solrovia.orbach.entity;

public class ColorItem {
    public final String name;

    public ColorItem(String name) {
        this.name = name;
    }
}
