package com.solrovia.orbach.entity;

import android.graphics.Color;

public class PhotographerInfo {
    public String language = "en";
    public String txtSelected = "Selected";
    public String txtAll = "All";
    public String txtAddToCart = "Add to cart";
    /** {min} and {max} are replaced by the bounds of the choice. */
    public String txtselectUpFrom = "Select from {min} to {max} images";
    public String txtShoppingCart = "Shopping cart";
    public int titleFontColor = Color.WHITE;

    public boolean isEnglishVersion() {
        return "en".equals(language);
    }
}
