package com.solrovia.orbach.network;

import android.content.Context;

import org.json.JSONObject;

/** Posts a cart item to the shop's server; the listener learns whether it was saved. */
public class SaveProductInCartTask extends ServerTask {

    public interface OnSaveProductInCartListner {
        void OnSaveProductInCart(boolean result);
    }

    private final OnSaveProductInCartListner mListener;

    public SaveProductInCartTask(Context context, JSONObject product, boolean showProgress, OnSaveProductInCartListner listener) {
        super(context, "cart/save", product, showProgress);
        mListener = listener;
    }

    @Override
    protected void onResponse(JSONObject result) {
        if (result.optBoolean("saved")) {
            mListener.OnSaveProductInCart(true);
        } else {
            // A refused save is shown as a failed request.
            onPostExecute(null);
        }
    }

    @Override
    protected void onFailure() {
        mListener.OnSaveProductInCart(false);
    }
}
