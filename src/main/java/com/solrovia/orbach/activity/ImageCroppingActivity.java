package com.solrovia.orbach.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrovia.orbach.R;
import com.solrovia.orbach.view.TopNavigationBar;
import com.squareup.picasso.Picasso;

/**
 * Shows the chosen image; the user types the crop rectangle in its pixels. Confirming answers
 * RESULT_OK with the rectangle and the price; back closes it with no result.
 */
public class ImageCroppingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropping);
        ((TopNavigationBar) findViewById(R.id.top_nav_bar)).setTitle(getString(R.string.crop));
        Picasso.with(this).load(getIntent().getStringExtra("image")).into((ImageView) findViewById(R.id.image_view));
    }

    public void onCropConfirm(View view) {
        Intent data = new Intent();
        try {
            data.putExtra("fromX", number(R.id.edit_from_x));
            data.putExtra("fromY", number(R.id.edit_from_y));
            data.putExtra("width", number(R.id.edit_width));
            data.putExtra("height", number(R.id.edit_height));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.crop_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing changes the price for a crop: the start price is the final one.
        data.putExtra("finalPrice", getIntent().getDoubleExtra("startPrice", 0));
        setResult(RESULT_OK, data);
        finish();
    }

    private int number(int editTextId) {
        return Integer.parseInt(((EditText) findViewById(editTextId)).getText().toString());
    }
}
