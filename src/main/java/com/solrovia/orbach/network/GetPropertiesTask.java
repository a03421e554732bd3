/*
 * Fetches a product's properties with a GET of product?productID=<id> and passes them to the
 * listener as ready-made lists. ServerTask runs the request and calls onResponse on the main
 * thread. onResponse walks the "options" array once and splits each option into an OptionInfo and
 * an OptionPriceInfo with the same id, so both lists have equal length and order.
 */
package com.solrovia.orbach.network;

import android.content.Context;

import com.solrovia.orbach.entity.ColorItem;
import com.solrovia.orbach.entity.OptionInfo;
import com.solrovia.orbach.entity.OptionPriceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Asks the shop's server for a product's options, their prices, its colour and its total price. */
public class GetPropertiesTask extends ServerTask {

    public interface OnGetPropertieslistener {
        void onResponse(ArrayList<OptionInfo> lstOption, ArrayList<OptionPriceInfo> lstOptionPrice, ColorItem itemColor, double totalPrice);
    }

    private final OnGetPropertieslistener mListener;

    public GetPropertiesTask(Context context, long productId, boolean showProgress, OnGetPropertieslistener listener) {
        super(context, "product?productID=" + productId, null, showProgress);
        mListener = listener;
    }

    @Override
    protected void onResponse(JSONObject result) throws JSONException {
        ArrayList<OptionInfo> lstOption = new ArrayList<>();
        ArrayList<OptionPriceInfo> lstOptionPrice = new ArrayList<>();
        JSONArray options = result.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            lstOption.add(new OptionInfo(option.getLong("id"), option.getString("name")));
            lstOptionPrice.add(new OptionPriceInfo(option.getLong("id"), option.getDouble("price")));
        }
        // A missing "color", "name" or "totalPrice" throws JSONException before the listener is
        // called, and ServerTask then shows its error toast. Since onFailure is not overridden,
        // the listener never hears of a failure.
        mListener.onResponse(lstOption, lstOptionPrice, new ColorItem(result.getJSONObject("color").getString("name")), result.getDouble("totalPrice"));
    }
}
