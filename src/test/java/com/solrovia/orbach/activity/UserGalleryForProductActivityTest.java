/*
 * Drives UserGalleryForProductActivity under Robolectric against a ShopServer that listens on
 * server_url's port; each test starts its own server and stops it after. setUp signs a user in
 * through WZApplication.userInfo, with three image addresses served by that server. The helpers
 * launch the screen, tap grid items by adapter position, and wait on the real clock, because
 * requests and image loads finish on other threads. The tests cover choosing within the min and
 * max bounds, saving to the cart, the handoff to the cart screen and the crop round trip.
 */
package com.solrovia.orbach.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.solrovia.orbach.R;
import com.solrovia.orbach.WZApplication;
import com.solrovia.orbach.entity.*;
import com.solrovia.orbach.utils.MyLog;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import shop.ShopServer;

import static android.os.Looper.getMainLooper;
import static com.solrovia.orbach.activity.UserGalleryForProductActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screen's jobs, with the stub server running and a user whose three images lie in two folders. */
@RunWith(RobolectricTestRunner.class)
public class UserGalleryForProductActivityTest {
    /**
     * Also the key under which savedItem reads the user's cart from the server.
     */
    static final String GUID = "user-1";
    /**
     * The text that the default txtselectUpFrom gives for min 1 and max 2. A refused choice's
     * toast shows the same text.
     */
    static final String BOUNDS = "Select from 1 to 2 images";
    /**
     * Filled in setUp, so tests can compare saved pictures with the exact addresses.
     */
    private final String[] images = new String[3];
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        // Taking the port from server_url makes the app's requests reach this server.
        server = new ShopServer(Uri.parse(url).getPort());
        ImageFolder first = new ImageFolder(), second = new ImageFolder();
        // Addresses have the form url + images/NAME, which ShopServer's /images/ route maps to
        // files under stubs/images.
        first.files.add(images[0] = url + "images/red.png");
        first.files.add(images[1] = url + "images/blue.png");
        second.files.add(images[2] = url + "images/orange.png");
        // userInfo is static, so each test replaces it. This also undoes
        // closesWithoutASignedInUser, which sets it to null.
        WZApplication.userInfo = new UserInfo();
        WZApplication.userInfo.GUID = GUID;
        WZApplication.userInfo.images.addAll(Arrays.asList(first, second));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Product 42 at price 15 with one option. */
    static Intent gallery(int min, int max) {
        // The options JSON maps option id to name; the saved item is expected to carry it back
        // under "options".
        return new Intent(RuntimeEnvironment.getApplication(), UserGalleryForProductActivity.class)
                .putExtra(EXTRA_PRODUCT_ID, 42L).putExtra(EXTRA_MIN_VAL, min).putExtra(EXTRA_MAX_VAL, max)
                .putExtra(EXTRA_TOTAL_PRICE, 15.0).putExtra(EXTRA_JSON_OPTIONS, "{\"1\":\"Matte\"}");
    }

    static Activity launch(Intent intent) {
        // setup() runs create, start and resume. The idle then runs the main-looper work those
        // steps posted.
        Activity activity = Robolectric.buildActivity(UserGalleryForProductActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static View item(Activity activity, int position, int id) {
        // The position must already be laid out; otherwise the holder is null and this throws
        // NullPointerException.
        return ((RecyclerView) activity.findViewById(R.id.folder_grid)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static boolean checked(Activity activity, int position) {
        return ((CheckBox) item(activity, position, R.id.checkbox)).isChecked();
    }

    static void tap(Activity activity, int... positions) {
        for (int position : positions) {
            // Taps go to the image, not the checkbox. The checkbox is clicked directly only in the
            // test of its own refusal.
            item(activity, position, R.id.image_view).performClick();
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs only main-looper tasks that are due now and does not wait for background threads;
        // waitFor covers that.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper and the clock until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of real time. Each round it advances the paused
        // looper's clock by the same 20 ms, so delayed posts and AsyncTask results are delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static Activity addToCart(Intent intent, int... positions) {
        Activity activity = launch(intent);
        tap(activity, positions);
        click(activity, R.id.btn_add_cart);
        return activity;
    }

    /** The one item that the server stored for the user. */
    JSONObject savedItem() throws Exception {
        // The save runs on a background thread, so this waits until the server has stored
        // something.
        waitFor(() -> server.cart(GUID).length() > 0);
        return server.cart(GUID).getJSONObject(0);
    }

    /** Waits for the screen to close, then gives the intent that it opened the cart screen with. */
    static Intent cartIntent(Activity activity) throws InterruptedException {
        waitFor(activity::isFinishing);
        // The cart screen is started for a result. The recorded intent is then reused to start
        // UserCartActivity for real.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserCartActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static Activity crop(Intent intent, String... numbers) {
        // numbers fills from-x, from-y, width and height in that order; the click runs
        // onCropConfirm at once.
        Activity crop = Robolectric.buildActivity(ImageCroppingActivity.class, intent).setup().get();
        int[] ids = {R.id.edit_from_x, R.id.edit_from_y, R.id.edit_width, R.id.edit_height};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) crop.findViewById(ids[i])).setText(numbers[i]);
        }
        crop.findViewById(R.id.btn_crop).performClick();
        return crop;
    }

    // Picking

    @Test
    public void showsEveryImageInTwoColumnsWithTheBoundsAndTheTopBar() throws Exception {
        Activity activity = launch(gallery(1, 2));
        // Three children means the two folders are flattened into one grid.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.folder_grid)).getChildCount());
        assertEquals(BOUNDS, text(activity, R.id.text_select_description));
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));
        // Child 1 is the title, because TopNavigationBar adds the left image, title and right
        // image in that order.
        assertEquals("Shopping cart", ((TextView) ((ViewGroup) activity.findViewById(R.id.top_nav_bar)).getChildAt(1)).getText().toString());
        // The last image counts as loaded once its drawable is a bitmap fetched through the
        // server's images route.
        waitFor(() -> ((ImageView) item(activity, 2, R.id.image_view)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void maxZeroMeansEveryImageAndNonEnglishGetsTheRtlLayout() {
        // With max 0 the upper bound becomes the image count, 3. Language "he" is expected to
        // mirror the grid.
        WZApplication.photographerInfo.language = "he";
        Activity activity = launch(gallery(1, 0));
        assertEquals("Select from 1 to 3 images", text(activity, R.id.text_select_description));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.findViewById(R.id.folder_grid).getLayoutDirection());
    }

    @Test
    public void closesWithoutASignedInUser() {
        WZApplication.userInfo.GUID = null;
        // create() alone is enough: both a null GUID and a null userInfo must close the screen
        // during onCreate.
        assertTrue(Robolectric.buildActivity(UserGalleryForProductActivity.class, gallery(1, 2)).create().get().isFinishing());
        WZApplication.userInfo = null;
        assertTrue(Robolectric.buildActivity(UserGalleryForProductActivity.class, gallery(1, 2)).create().get().isFinishing());
    }

    @Test
    public void tapsCheckUpToMaxAndTheCheckboxRefusesOneMore() {
        Activity activity = launch(gallery(1, 2));
        // Two taps reach max 2, and a checked item's container gets a bitmap background.
        tap(activity, 0, 1);
        assertEquals("Selected: 2", text(activity, R.id.text_selected_value));
        assertTrue(item(activity, 0, R.id.layout_container).getBackground() instanceof BitmapDrawable);
        // A third image is refused and its box stays unchecked. The bounds toast shows once for
        // the tap and once for the direct checkbox click, making two toasts.
        tap(activity, 2);
        assertFalse(checked(activity, 2));
        assertEquals(BOUNDS, ShadowToast.getTextOfLatestToast());
        item(activity, 2, R.id.checkbox).performClick();
        assertFalse(checked(activity, 2));
        assertEquals(2, ShadowToast.shownToastCount());
        // Tapping a checked image unchecks it and clears its background.
        tap(activity, 0);
        assertFalse(item(activity, 0, R.id.layout_container).getBackground() instanceof BitmapDrawable);
        assertEquals("Selected: 1", text(activity, R.id.text_selected_value));
    }

    @Test
    public void selectAllTogglesEveryImageUnlessThereAreMoreThanMax() {
        // With max 3 all three images fit, so select all checks them and a second click clears
        // them. With max 2 the same click is refused as a whole.
        Activity activity = launch(gallery(1, 3));
        click(activity, R.id.button_select_all);
        assertTrue(checked(activity, 0) && checked(activity, 2));
        click(activity, R.id.button_select_all);
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));

        activity = launch(gallery(1, 2));
        click(activity, R.id.button_select_all);
        assertEquals(BOUNDS, ShadowToast.getTextOfLatestToast());
        assertFalse(checked(activity, 0));
    }

    @Test
    public void addToCartWithFewerThanMinShowsTheBoundsAndSendsNothing() {
        // One image against min 2 shows the bounds with these numbers. No progress dialog means no
        // request was started.
        addToCart(gallery(2, 3), 0);
        assertEquals("Select from 2 to 3 images", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTopBarRightImageCloses() {
        Activity activity = launch(gallery(1, 2));
        ((ViewGroup) activity.findViewById(R.id.top_nav_bar)).getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationReadsTheSavedStateAndEachResumeKeepsTheChoiceAndLogsTheScreen() throws Exception {
        ActivityController<UserGalleryForProductActivity> controller = Robolectric.buildActivity(UserGalleryForProductActivity.class, gallery(1, 2)).setup();
        // Clearing the extras means the recreated screen can get product, bounds and options only
        // from its saved instance state.
        controller.get().getIntent().replaceExtras((Bundle) null);
        Activity activity = controller.recreate().get();
        idle();
        tap(activity, 0, 1);
        // Three screen logs are expected: the first instance's resume, the recreated one's resume,
        // and this resume.
        controller.pause().resume();
        idle();
        assertTrue(checked(activity, 0) && checked(activity, 1));
        assertEquals(3, ShadowLog.getLogsForTag(MyLog.TAG).stream()
                .filter(log -> log.msg.equals("Analytics screen: UserGalleryForProductActivity")).count());
        click(activity, R.id.btn_add_cart);
        // Product 42, price 15 and option Matte can come only from the saved state once the extras
        // are cleared.
        JSONObject item = savedItem();
        assertEquals("42", item.getString("productID"));
        assertEquals(15.0, item.getDouble("totalPrice"), 0);
        assertEquals("Matte", item.getJSONObject("options").getString("1"));
    }

    // Adding to the cart

    @Test
    public void twoImagesAreSavedThenTheCartScreenListsThem() throws Exception {
        Activity activity = addToCart(gallery(1, 2), 0, 2);
        JSONObject item = savedItem();
        // A two-image item is still stored with count 1 and an empty variant.
        assertEquals(GUID, item.getString("uguid"));
        assertEquals(1, item.getInt("count"));
        assertEquals("{}", item.getString("variant"));
        // Several pictures are sent as a JSON array wrapped in braces, here images 0 and 2 in that
        // order.
        assertEquals("{" + new JSONArray(Arrays.asList(images[0], images[2])) + "}", item.getString("pictures"));
        ListView list = Robolectric.buildActivity(UserCartActivity.class, cartIntent(activity)).setup().get().findViewById(R.id.cart_list);
        waitFor(() -> list.getAdapter() != null);
        // The line is expected to start with product, count and a price to two decimals, then the
        // braced array, as R.string.cart_item formats it.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Product 42 × 1: 15.00\n{["));
    }

    @Test
    public void oneImageIsSavedAsPictureAndTheEventIsLogged() throws Exception {
        Activity activity = addToCart(gallery(1, 2), 1);
        // A single image goes under "picture", not "pictures".
        assertEquals(images[1], savedItem().getString("picture"));
        waitFor(activity::isFinishing);
        // The event label joins the product id and the price with two decimals.
        assertTrue(ShadowLog.getLogsForTag(MyLog.TAG).stream()
                .anyMatch(log -> log.msg.equals("Analytics event: UserProduct, Add Product To Cart, ProductID: 42 Price:15.00")));
    }

    @Test
    public void optionsThatAreNotJsonStopTheItemThere() throws Exception {
        // Options that are not JSON stop the item after "variant". It is still saved, but without
        // options or picture.
        addToCart(gallery(1, 2).putExtra(EXTRA_JSON_OPTIONS, "not json"), 1);
        JSONObject item = savedItem();
        assertEquals("{}", item.getString("variant"));
        assertFalse(item.has("options") || item.has("picture"));
    }

    @Test
    public void aServerThatFailsTheSaveShowsAToastAndTheScreenStays() {
        Queue<Runnable> requests = new ArrayDeque<>();
        // Queuing the AsyncTasks lets the test run them one at a time. The first runs while the
        // server is up; the second runs after stop, so it fails.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        Activity activity = addToCart(gallery(1, 2), 1);
        requests.remove().run();
        idle();
        server.stop();
        requests.remove().run();
        idle();
        // The failed save shows server_error and leaves the screen open.
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    // Cropping

    @Test
    public void oneImageIsCroppedThenSavedWithTheRectangle() throws Exception {
        Activity activity = addToCart(gallery(1, 2).putExtra(EXTRA_NEED_CROPPING, true), 1);
        // With cropping asked for and one image chosen, the screen first opens the crop screen
        // with that image's address.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(images[1], intent.getStringExtra("image"));
        Activity crop = crop(intent, "10", "20", "30", "40");
        ShadowActivity shadowCrop = shadowOf(crop);
        // The crop result is passed back by hand, with finalPrice set to 18, to check that the
        // saved price comes from the crop screen.
        shadowOf(activity).receiveResult(intent, shadowCrop.getResultCode(), shadowCrop.getResultIntent().putExtra("finalPrice", 18.0));
        JSONObject item = savedItem();
        // The typed 10, 20, 30 and 40 become x, y, width and height.
        assertEquals("{\"x\":10,\"y\":20,\"width\":30,\"height\":40}", item.getJSONObject("croppingData").toString());
        assertEquals(18.0, item.getDouble("totalPrice"), 0);
        cartIntent(activity);
        assertTrue(ShadowLog.getLogsForTag(MyLog.TAG).stream().anyMatch(log -> log.msg.endsWith("Price:18.00")));
    }

    @Test
    public void anEmptyCropFieldIsRefusedAndACancelledCropAddsNothing() {
        Activity activity = addToCart(gallery(1, 2).putExtra(EXTRA_NEED_CROPPING, true), 1);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The empty from-y field makes Integer.parseInt throw, so the crop screen shows
        // crop_invalid and stays open.
        Activity crop = crop(intent, "10", "", "30", "40");
        assertEquals(crop.getString(R.string.crop_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(crop.isFinishing());
        // A cancelled result must start no save, which shows as no progress dialog.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void twoImagesAreSavedWithoutCropping() throws Exception {
        // Cropping applies only to a single image; with two chosen, the item is saved directly.
        Activity activity = addToCart(gallery(1, 2).putExtra(EXTRA_NEED_CROPPING, true), 0, 1);
        assertFalse(savedItem().has("croppingData"));
        cartIntent(activity);
    }
}
