/*
 * An option's price, tied to its OptionInfo by the same id.
 */
package com.solrovia.orbach.entity;

public class OptionPriceInfo {
    public final long optionId;
    public final double price;

    public OptionPriceInfo(long optionId, double price) {
        this.optionId = optionId;
        this.price = price;
    }
}
