/*
 * Builds the cart list from one server request. onCreate sets the title from
 * WZApplication.photographerInfo, then runs a GET with a progress dialog. The answer's "items"
 * array becomes one text line per item, and those lines fill the ListView through a plain
 * ArrayAdapter. WZApplication.userInfo and its GUID must be set before the screen starts, because
 * onCreate reads them directly.
 */
package com.solrovia.orbach.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrovia.orbach.R;
import com.solrovia.orbach.WZApplication;
import com.solrovia.orbach.network.ServerTask;
import com.solrovia.orbach.view.TopNavigationBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lists the signed-in user's cart as the shop's server keeps it. */
public class UserCartActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cart);
        ((TopNavigationBar) findViewById(R.id.top_nav_bar)).setTitle(WZApplication.photographerInfo.txtShoppingCart);

        // Uri.encode keeps a GUID containing characters such as & or spaces from breaking the
        // query. The null body leaves the request a GET.
        new ServerTask(this, "cart?uguid=" + Uri.encode(WZApplication.userInfo.GUID), null, true) {
            @Override
            protected void onResponse(JSONObject result) throws JSONException {
                JSONArray items = result.getJSONArray("items");
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // An item holds one "picture", or "pictures" for several.
                    lines.add(getString(R.string.cart_item, item.getString("productID"), item.getInt("count"),
                            item.getDouble("totalPrice"), item.optString("picture", item.optString("pictures"))));
                }
                ((ListView) findViewById(R.id.cart_list)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
            }
        }.execute();
    }
}
