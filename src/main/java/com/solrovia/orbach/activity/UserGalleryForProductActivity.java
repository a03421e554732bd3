/*
 * Lets a logged-in user pick a bounded number of their own gallery images for a product and put
 * them in the cart. The gallery is flattened into (group, file) index pairs and shown in a
 * two-column grid. Checked grid positions are kept in one shared set, which the select-all button,
 * the checkboxes and the add-to-cart path all read and change. Adding to cart either sends a
 * single image to the cropping screen first and continues in onActivityResult, or goes straight to
 * addToCart. addToCart fetches the product's properties, then builds and saves the cart entry and
 * opens the cart.
 */
package com.solrovia.orbach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.solrovia.orbach.R;
import com.solrovia.orbach.WZApplication;
import com.solrovia.orbach.entity.ColorItem;
import com.solrovia.orbach.entity.OptionInfo;
import com.solrovia.orbach.entity.OptionPriceInfo;
import com.solrovia.orbach.network.GetPropertiesTask;
import com.solrovia.orbach.network.SaveProductInCartTask;
import com.solrovia.orbach.utils.MyLog;
import com.solrovia.orbach.utils.Pair;
import com.solrovia.orbach.view.TopNavigationBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every value it needs arrives as intent extras whose keys are the constants below; the extras for
 * product id, bounds, options and price are also the keys used for saved state.
 */
public class UserGalleryForProductActivity extends BaseActivity {

    public static final String EXTRA_PRODUCT_ID = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_PRODUCT_ID";
    public static final String EXTRA_MIN_VAL = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_MIN_VAL";
    public static final String EXTRA_MAX_VAL = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_MAX_VAL";
    public static final String EXTRA_JSON_OPTIONS = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_JSON_OPTIONS";
    public static final String EXTRA_TOTAL_PRICE = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_TOTAL_PRICE";
    public static final String EXTRA_NEED_CROPPING = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_NEED_CROPPING";
    public static final String EXTRA_CROPPING_PROPERTIES = "com.solrovia.orbach.activity.UserGalleryForProductActivity.EXTRA_CROPPING_PROPERTIES";

    /**
     * Request code that marks results coming back from the cropping screen.
     */
    private static final int REQUEST_CROPPING_IMAGE = 1;

    private long mProductId;
    /**
     * Smallest number of images that may be added; 0 when the extra is absent.
     */
    private int mMinValue;
    /**
     * Largest number of images allowed; 0 means no limit, and refreshGallery then replaces it with
     * the gallery size.
     */
    private int mMaxValue;
    /**
     * Product options as a JSON object string, parsed only when the cart entry is built.
     */
    private String mOptions;
    private double mTotalPrice;
    private boolean mNeedCropping;
    private int mCroppingProperties;
    /**
     * Plain-text limit message used for toasts; the HTML variant is only for the description
     * label.
     */
    private String mSelectedDescription;
    private String mSelectedDescriptionHtmlFormat;
    /**
     * HTML template with a %s slot for the selected count, e.g. a count of 3 yields the bold label
     * followed by ": 3".
     */
    private String mSelectedText;

    TopNavigationBar topNavigationBar;
    private TextView textSelectDescription;
    private TextView textSelectedValue;
    private RecyclerView mProductsRecyclerView;
    private Button btnSelectAll;
    private Spinner spinnerFolder;

    @NonNull
    private Set<Integer> checkedPositions = new HashSet<>();
    /**
     * Each pair is (index into userInfo.images, index into that entry's files), so one grid cell
     * maps back to one file string.
     */
    private List<Pair<Integer, Integer>> listImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language setting picks a left-to-right or right-to-left layout; initLayout mirrors
        // the navigation icons the same way.
        if (WZApplication.photographerInfo.isEnglishVersion()) {
            setContentView(R.layout.activity_gallery_for_product);
        } else {
            setContentView(R.layout.activity_gallery_for_product_rtl);
        }

        // Without a logged-in user the gallery data is unavailable, so the screen hands off to
        // startOver and skips all further setup.
        if (WZApplication.userInfo == null || !WZApplication.userInfo.isLogined()) {
            startOver();
            return;
        }

        // A fresh start reads the intent; a recreation restores the same keys from the saved
        // bundle.
        if (savedInstanceState == null) {
            mProductId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1);
            mMinValue = getIntent().getIntExtra(EXTRA_MIN_VAL, 0);
            mMaxValue = getIntent().getIntExtra(EXTRA_MAX_VAL, 0);
            mOptions = getIntent().getStringExtra(EXTRA_JSON_OPTIONS);
            mTotalPrice = getIntent().getDoubleExtra(EXTRA_TOTAL_PRICE, 0);
        } else {
            mProductId = savedInstanceState.getLong(EXTRA_PRODUCT_ID);
            mMinValue = savedInstanceState.getInt(EXTRA_MIN_VAL);
            mMaxValue = savedInstanceState.getInt(EXTRA_MAX_VAL);
            mOptions = savedInstanceState.getString(EXTRA_JSON_OPTIONS);
            mTotalPrice = savedInstanceState.getDouble(EXTRA_TOTAL_PRICE, 0);
        }

        // Cropping settings are always read from the intent, which is still attached after
        // recreation, so they are not put in saved state.
        mNeedCropping = getIntent().getBooleanExtra(EXTRA_NEED_CROPPING, false);
        mCroppingProperties = getIntent().getIntExtra(EXTRA_CROPPING_PROPERTIES, 0);

        // -1 is the default used when the intent carries no product id.
        if (mProductId == -1) {
            finish();
        }

        mSelectedText = "<b>" + WZApplication.photographerInfo.txtSelected + ":</b> %s";

        topNavigationBar = findViewById(R.id.top_nav_bar);
        textSelectDescription = findViewById(R.id.text_select_description);
        textSelectedValue = findViewById(R.id.text_selected_value);
        mProductsRecyclerView = findViewById(R.id.folder_grid);
        btnSelectAll = findViewById(R.id.button_select_all);

        btnSelectAll.setText(WZApplication.photographerInfo.txtAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecyclerView.Adapter adapter = mProductsRecyclerView.getAdapter();

                if (adapter != null) {
                    ((GalleryRecyclerViewAdapter) adapter).selectAll();
                }

            }
        });

        spinnerFolder = findViewById(R.id.spinner_folder);
        ((Button) findViewById(R.id.btn_add_cart)).setText(WZApplication.photographerInfo.txtAddToCart);


        // Two-column vertical grid; the adapter itself is attached in refreshGallery, which runs
        // from onResume.
        mProductsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));

        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(EXTRA_PRODUCT_ID, mProductId);
        outState.putInt(EXTRA_MIN_VAL, mMinValue);
        outState.putInt(EXTRA_MAX_VAL, mMaxValue);
        outState.putString(EXTRA_JSON_OPTIONS, mOptions);
        outState.putDouble(EXTRA_TOTAL_PRICE, mTotalPrice);
    }

    private void refreshGallery() {

        // Flattens the nested gallery: entries with 2 and 3 files give (0,0), (0,1), (1,0), (1,1),
        // (1,2), five cells in all.
        listImages = new ArrayList<>();

        for (int i = 0; i < WZApplication.userInfo.images.size(); i++) {
            for (int j = 0; j < WZApplication.userInfo.images.get(i).files.size(); j++) {
                listImages.add(Pair.create(i, j));
            }
        }

        // A max of 0 is read as no limit and becomes the image count; the new value is then saved
        // in state like any other.
        if (mMaxValue == 0) {
            mMaxValue = listImages.size();
        }


        // Fills the {min} and {max} placeholders, e.g. min 1 and max 5 give the plain message used
        // in toasts, and the next line builds the same text with bold numbers.
        mSelectedDescription = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", mMinValue + "").replace("{max}", mMaxValue + "");
        mSelectedDescriptionHtmlFormat = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", "<b>" + mMinValue + "</b>").replace("{max}", "<b>" + mMaxValue + "</b>");
        textSelectDescription.setText(Html.fromHtml(mSelectedDescriptionHtmlFormat));
        // The counter label restarts at 0 whenever the gallery is rebuilt.
        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, 0)));

        mProductsRecyclerView.setAdapter(new GalleryRecyclerViewAdapter(getActivity(), listImages));
    }

    public void initLayout() {
        topNavigationBar = findViewById(R.id.top_nav_bar);
        if (WZApplication.photographerInfo.isEnglishVersion()) {
            topNavigationBar.setLeftImage(R.drawable.back_arrow, WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.ic_button_drawer, WZApplication.photographerInfo.titleFontColor);
        } else {
            topNavigationBar.setLeftImage(R.drawable.ic_button_drawer, WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.back_arrow, WZApplication.photographerInfo.titleFontColor);
        }
        topNavigationBar.setTitle(WZApplication.photographerInfo.txtShoppingCart);

        // The folder spinner only ever holds a single placeholder entry.
        ArrayAdapter<String> spinnerItemsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Select folder..."});
        spinnerFolder.setAdapter(spinnerItemsAdapter);

        // Runs the inherited top-left handler once, as setup ends.
        onTopLeftClick(null);
    }

    @Override
    public void onTopRightClick(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to analytics each time it comes to the foreground.
        application.handleScreenTrackingAnalytics("UserGalleryForProductActivity");

        // Rebuilding here means the grid and texts are reset after every return to the screen,
        // including back from cropping.
        refreshGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful cropping result continues; a cancelled crop leaves the selection on
        // screen.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CROPPING_IMAGE) {
            // Missing extras default to 0, so the crop box and price fall back to zero.
            int width = data.getIntExtra("width", 0);
            int height = data.getIntExtra("height", 0);
            int fromX = data.getIntExtra("fromX", 0);
            int fromY = data.getIntExtra("fromY", 0);
            double finalPrice = data.getDoubleExtra("finalPrice", 0);

            // The crop rectangle becomes a JSON object with x, y, width and height, sent under
            // croppingData.
            JSONObject croppingData = new JSONObject();
            try {
                croppingData.put("x", fromX);
                croppingData.put("y", fromY);
                croppingData.put("width", width);
                croppingData.put("height", height);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The price returned by the cropping screen replaces mTotalPrice for this cart entry.
            addToCart(croppingData, finalPrice);
        }
    }

    private class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        private final List<Pair<Integer, Integer>> listImages;

        public GalleryRecyclerViewAdapter(Context context, List<Pair<Integer, Integer>> listImages) {
            mContext = context;
            this.listImages = listImages;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_product_gallery, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder) holder).bind(listImages.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty grid instead of failing.
            return this.listImages == null ? 0 : this.listImages.size();
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions.
            return position;
        }

        public void selectAll() {
            // Checking everything would break the limit, so the button only shows the limit
            // message, e.g. 8 images with max 5.
            if (listImages.size() > mMaxValue) {
                Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                return;
            }

            // Acts as a toggle: with all 5 of 5 checked it clears them, and otherwise (e.g. 2 of
            // 5) it checks all 5.
            if (checkedPositions.size() == listImages.size()) {
                checkedPositions.clear();
            } else {
                for (int i = 0, size = listImages.size(); i < size; i++) {
                    checkedPositions.add(i);
                }
            }

            // Rebinding every cell lets bind set each checkbox from the set, which fires the
            // checked-change listener and updates borders and the counter.
            notifyDataSetChanged();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivImage;
            private final CheckBox checked;
            private final View layoutContainer;

            public ViewHolder(View itemView) {
                super(itemView);

                ivImage = itemView.findViewById(R.id.image_view);
                checked = itemView.findViewById(R.id.checkbox);
                layoutContainer = itemView.findViewById(R.id.layout_container);

                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the image toggles the checkbox, but refuses a new check once the
                        // count has reached the max, e.g. 3 of max 3.
                        if (!checked.isChecked() && checkedPositions.size() >= mMaxValue) {
                            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                        } else {
                            checked.setChecked(!checked.isChecked());
                        }
                    }
                });

                checked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // By the time onClick runs, the checkbox has already toggled and the
                        // change listener has added this position, so the count includes it; with
                        // max 3 a fourth check gives 4 > 3 and is undone.
                        if (checked.isChecked() && checkedPositions.size() > mMaxValue) {
                            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                            // Unchecking fires the change listener again, which removes the
                            // position and restores the counter.
                            checked.setChecked(false);
                            return;
                        }
                    }
                });

                checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            // The set follows every check change, whether from a tap, the
                            // select-all rebind or bind itself.
                            checkedPositions.add(getAdapterPosition());
                            layoutContainer.setBackgroundResource(R.drawable.green_border_rectangle_selected_images);
                        } else {
                            checkedPositions.remove(getAdapterPosition());
                            layoutContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                        textSelectedValue.setText(Html.fromHtml((String.format(mSelectedText, checkedPositions.size()))));
                    }
                });
            }

            public void bind(Pair<Integer, Integer> positions) {

                String image = WZApplication.userInfo.images.get(positions.first).files.get(positions.second);
                int lastIndexOfDot = image.lastIndexOf(".");
                // The parts before and after the last dot are joined again, which yields the full
                // image string as the URL to load.
                String thumbnail = image.substring(0, lastIndexOfDot) + image.substring(lastIndexOfDot);
                MyLog.d("Image = %s", thumbnail);
                // The tag keeps the (group, file) pair on the cell view.
                itemView.setTag(positions);
                Picasso.with(mContext)
                        .load(thumbnail)
                        .placeholder(android.R.color.transparent)
                        .into(ivImage);

                // Syncs the recycled checkbox with the shared set; setChecked only notifies the
                // listener when the state actually changes.
                if (checkedPositions.contains(getAdapterPosition())) {
                    checked.setChecked(true);
                } else {
                    checked.setChecked(false);
                }
            }
        }
    }

    public void onAddToCart(View view) {
        final int checkedSize = checkedPositions.size();

        // The count must lie within [min, max], e.g. min 2 and max 5 reject 1 or 6 checked images
        // with the limit message.
        if (checkedSize < mMinValue || checkedSize > mMaxValue) {
            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cropping happens only when the product requires it and exactly one image is chosen; any
        // other count skips it.
        if (mNeedCropping && checkedSize == 1) {
            String image = "";
            // With exactly one entry the iterator always yields it, and its grid position is
            // mapped back to the file string.
            if (checkedPositions.iterator().hasNext()) {
                int position = checkedPositions.iterator().next();
                Pair<Integer, Integer> positions = listImages.get(position);
                image = WZApplication.userInfo.images.get(positions.first).files.get(positions.second);
            }

            Intent intent = new Intent(this, ImageCroppingActivity.class);
            intent.putExtra("image", image);
            intent.putExtra("croppingProperty", mCroppingProperties);
            intent.putExtra("productId", mProductId);
            // The cropping screen always gets product position 0 and the current total as its
            // starting price.
            intent.putExtra("positionProduct", 0);
            intent.putExtra("startPrice", mTotalPrice);

            startActivityForResult(intent, REQUEST_CROPPING_IMAGE);
        } else {
            addToCart(null, mTotalPrice);
        }
    }

    private void addToCart(final JSONObject croppingData, final double finalPrice) {
        // The count is taken before the properties request starts, and it picks single-picture or
        // multi-picture format below.
        final int checkedSize = checkedPositions.size();
        // The fetched options, prices and color are not used; the cart entry is built only once
        // this response has arrived.
        new GetPropertiesTask(getActivity(), mProductId, true, new GetPropertiesTask.OnGetPropertieslistener() {
            @Override
            public void onResponse(ArrayList<OptionInfo> lstOption, ArrayList<OptionPriceInfo> lstOptionPrice, ColorItem itemColor, double totalPrice) {
                // Add to cart
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("uguid", WZApplication.userInfo.GUID);
                    // The id is sent as a decimal string, e.g. 42 becomes "42".
                    jsonParam.put("productID", String.format("%d", mProductId));
                    jsonParam.put("count", 1);
                    jsonParam.put("totalPrice", finalPrice);
                    // The variant is sent as the literal string "{}", not as a JSON object.
                    jsonParam.put("variant", "{}");

                    if (mOptions != null) {
                        // An options string that is not valid JSON throws here, and the catch
                        // below leaves the fields added so far in the payload.
                        jsonParam.put("options", new JSONObject(mOptions));
                    }

                    // One image goes under "picture" as a plain string; any other count, including
                    // zero when min is 0, uses "pictures".
                    if (checkedSize == 1) {
                        if (checkedPositions.iterator().hasNext()) {
                            int position = checkedPositions.iterator().next();
                            Pair<Integer, Integer> positions = listImages.get(position);
                            jsonParam.put("picture", WZApplication.userInfo.images.get(positions.first).files.get(positions.second));
                        }
                    } else {
                        JSONArray arrImages = new JSONArray();
                        // Files are taken in the HashSet's iteration order, which need not match
                        // grid order.
                        for (Integer position : checkedPositions) {
                            Pair<Integer, Integer> positions = listImages.get(position);
                            arrImages.put(WZApplication.userInfo.images.get(positions.first).files.get(positions.second));
                        }
                        // The array text is wrapped in braces and sent as a string, e.g. ["a","b"]
                        // becomes {["a","b"]}.
                        jsonParam.put("pictures", "{" + arrImages.toString() + "}");
                    }

                    if (croppingData != null) {
                        jsonParam.put("croppingData", croppingData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The save runs only after the properties response, so the two requests always
                // happen in this order.
                new SaveProductInCartTask(getActivity(), jsonParam, true, new SaveProductInCartTask.OnSaveProductInCartListner() {
                    @Override
                    public void OnSaveProductInCart(boolean result) {
                        // A failed save has shown its error, and the screen stays. Otherwise analytics
                        // logs the price added, then the screen closes and the cart opens.
                        if (!result) {
                            return;
                        }
                        // The label reads e.g. "ProductID: 42 Price:19.90", with the price rounded
                        // to two decimals.
                        application.handleEventTrackingAnalytics("UserProduct", "Add Product To Cart", String.format("ProductID: %s Price:%.2f", ""+mProductId, finalPrice));
                        finish();

                        Intent intent = new Intent(getActivity(), UserCartActivity.class);
                        startActivity(intent);
                    }
                }).execute();
            }
        }).execute();
    }
}
