/*
 * Signs a user into the StandInServer started in setUp, opens the profile and contact screens
 * through the same intents the app uses, acts on them, and checks the account's profile map or
 * follow state on the server. Two nested ContentProviders, registered under the contacts and
 * media-store authorities, supply the address-book rows and a picture path; Gallery reads that
 * path from a static field that the test sets first. Gallery and camera requests are answered by
 * registering ResolveInfo entries and returning results with receiveResult, so each intent started
 * for a result is taken from the editor's queue in the order it was started. tearDown stops the
 * server and turns off the file-URI StrictMode penalty that the camera test turns on.
 */
package com.pelvivio.aps.runner.ui.view.community;

import static com.pelvivio.aps.runner.Robolectrics.account;
import static com.pelvivio.aps.runner.Robolectrics.await;
import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static com.pelvivio.aps.runner.Robolectrics.shownWith;
import static com.pelvivio.aps.runner.Robolectrics.signIn;
import static com.pelvivio.aps.runner.Robolectrics.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.account.AvatarEditActivity;
import com.pelvivio.aps.runner.ui.view.settings.SystemSettingsFragment;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.Accounts;
import standin.StandInServer;

/**
 * The profile editor and finding friends by contacts, through the screens as the app opens them,
 * on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ProfileAndContactsTest {

    /**
     * A new server starts for each test in setUp and is stopped in tearDown.
     */
    private StandInServer server;

    /** The device's address book: two people, each with one e-mail. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's columns, so each row must match the projection's
            // length: the e-mail query must ask for two columns and the other query for three, or
            // MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A path starting with "/data/emails" picks the e-mail table; any other path gets the
            // name rows.
            boolean emails = uri.getPath().startsWith("/data/emails");
            cursor.addRow(emails ? new Object[]{1, "rita@example.org"} : new Object[]{1, "Rita R", "Rita R"});
            cursor.addRow(emails ? new Object[]{2, "bob@example.net"} : new Object[]{2, "Bob B", "Bob B"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's pictures: each one's file, as the platform's media store gives it. */
    public static class Gallery extends AddressBook {
        /**
         * The field is static so the test can set it before Robolectric creates the provider, and
         * it must be set before any query reaches the provider.
         */
        static String photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Whatever the URI or id, the provider returns one row holding only the file path; a
            // projection with more than one column would make addRow throw.
            cursor.addRow(new Object[]{photo});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        server = startServer();
    }

    @After
    public void tearDown() {
        // StrictMode's VM policy is process-wide, so turning it off here keeps the camera test's
        // setting from reaching later tests.
        StrictMode.disableDeathOnFileUriExposure();
        server.stop();
    }

    /** Opens the community tab from the main screen's recorded intent on its "me" page. */
    private TabBuddiesActivity openMyPage() {
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabCommunity")).getContentAsIntent();
        TabBuddiesActivity tab = Robolectric.buildActivity(TabBuddiesActivity.class, intent).setup().get();
        ((ViewPager) tab.findViewById(R.id.view_pager)).setCurrentItem(0);
        return tab;
    }

    private static void clickRightAction(Activity activity) {
        // The right-hand action views share the parent of viewActionBarRight; every child that is
        // shown and has a click listener gets clicked, in child order, so if two qualify, both
        // fire.
        ViewGroup right = (ViewGroup) activity.findViewById(R.id.viewActionBarRight).getParent();
        for (int i = 0; i < right.getChildCount(); i++) {
            if (right.getChildAt(i).isShown() && right.getChildAt(i).hasOnClickListeners()) {
                right.getChildAt(i).performClick();
            }
        }
        // Idling runs the work that the click posted on the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void nameEditedInTheProfileEditorIsSavedAndShown() throws Exception {
        Accounts.Account mia = account(server, "Mia", "Miles");
        // The display name differs from first plus last name, so the test can tell which field a
        // screen shows.
        mia.profile.put("displayName", "Mia M");
        signIn(server, mia);

        // the edit button of my own summary on the community tab opens the editor
        TabBuddiesActivity tab = openMyPage();
        TextView edit = tab.findViewById(R.id.textViewBtn);
        // The lambda returns null until both the button is shown and the loaded name has arrived,
        // so the click only happens once the profile is on screen.
        await(() -> edit.isShown() && "Mia M".contentEquals(((TextView) tab.findViewById(R.id.textViewDisplayName)).getText()) ? true : null);
        edit.performClick();
        // The editor is built from the intent that the edit click started.
        CommunityContainerActivity editor = Robolectric.buildActivity(CommunityContainerActivity.class,
                shadowOf(tab).getNextStartedActivity()).setup().get();
        EditText displayName = editor.findViewById(R.id.edit_text_display_name);
        await(() -> "Mia M".contentEquals(displayName.getText()) ? true : null);
        assertEquals("Miles", ((EditText) editor.findViewById(R.id.edit_text_last_name)).getText().toString());
        assertEquals("mia@example.org", ((EditText) editor.findViewById(R.id.edit_text_email)).getText().toString());
        displayName.setText("Mia the Miler");
        screenshot(editor, "community-edit-profile");

        clickRightAction(editor);
        // The test waits for the editor to finish before it reads the server-side profile.
        await(() -> editor.isFinishing() ? true : null);
        assertEquals("Mia the Miler", mia.profile.get("displayName"));
        // lastName still reading "Miles" shows that the edit changed only the display name.
        assertEquals("Miles", mia.profile.get("lastName"));

        // A newly built tab has to show the new name it loads, not the name the finished editor
        // held.
        TabBuddiesActivity again = openMyPage();
        await(() -> "Mia the Miler".contentEquals(((TextView) again.findViewById(R.id.textViewDisplayName)).getText()) ? true : null);
    }

    /** The first view of the class under root. */
    private static <T extends View> T first(View root, Class<T> type) {
        // The search is depth-first, checking the root before its children in order, and the first
        // hit is returned; a leaf of another type ends the loop at once and gives null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void profileEditedFromTheSettingsTabIsSaved() throws Exception {
        Accounts.Account mia = account(server, "Mia", "Miles");
        mia.profile.put("displayName", "Mia M");
        signIn(server, mia);
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        TabSettingsActivity tab = Robolectric.buildActivity(TabSettingsActivity.class,
                shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabSettings")).getContentAsIntent()).setup().get();
        SystemSettingsFragment settings = (SystemSettingsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        Preference edit = settings.findPreference("settings_edit_profile");
        // Calling the preference's listener directly does what a tap on the preference would.
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The lastName and displayName ids are containers, so first finds the EditText inside
        // each.
        EditText lastName = first(tab.findViewById(R.id.lastName), EditText.class);
        await(() -> "Miles".contentEquals(lastName.getText()) ? true : null);
        assertEquals("Mia M", first(tab.findViewById(R.id.displayName), EditText.class).getText().toString());
        lastName.setText("Marathon");
        ((android.widget.RadioButton) tab.findViewById(R.id.radioRight)).setChecked(true);
        screenshot(tab, "community-settings-edit-profile");
        clickRightAction(tab);
        // The save is awaited on the server's profile map, not on the screen.
        await(() -> "Marathon".equals(mia.profile.get("lastName")) ? true : null);
        // Checking radioRight before saving has to store gender "FEMALE".
        assertEquals("FEMALE", mia.profile.get("gender"));
        assertEquals("Mia M", mia.profile.get("displayName"));
    }

    /** Opens the profile editor, taps its avatar and picks the avatar dialog's item. */
    private static CommunityContainerActivity chooseAvatar(int item) {
        shadowOf(RunnerAndroidApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain activity is the caller for start, and the editor is then built from the intent
        // in that activity's queue.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityContainerActivity.start(host);
        CommunityContainerActivity editor = Robolectric.buildActivity(CommunityContainerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The avatar is tapped only after the editor's scroll view is shown.
        await(() -> editor.findViewById(R.id.scroll_view).isShown() ? true : null);
        editor.findViewById(R.id.layout_user_avatar).performClick();
        // Both tests pass 0: the test that turns on the camera feature gets a capture intent, and
        // the other gets a pick intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return editor;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // native decodeFile needs java.io opened to the test JVM
    public void photoCroppedInTheAvatarEditorBecomesTheProfilePicture() throws Exception {
        Accounts.Account mia = account(server, "Mia", "Miles");
        signIn(server, mia);
        android.app.Application app = RunnerAndroidApplication.getInstance();
        // the gallery holds one 400 x 300 picture
        Gallery.photo = new java.io.File(app.getFilesDir(), "photo.png").getPath();
        try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registering the provider under MediaStore.AUTHORITY routes the image URI's queries to
        // Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        // The entry gives the pick intent an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);

        // tap the avatar and choose the picture from the gallery
        CommunityContainerActivity editor = chooseAvatar(0);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI ends in id 1; Gallery answers any query with the same path, so the id
        // is not checked.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));

        // the crop screen saves the square; its result goes back to the editor, which uploads it
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AvatarEditActivity.class.getName(), crop.getComponent().getClassName());
        AvatarEditActivity cropper = Robolectric.buildActivity(AvatarEditActivity.class, crop).setup().get();
        clickRightAction(cropper);
        assertTrue(cropper.isFinishing());
        // The cropper's result code and data are handed to the editor as if the crop screen had
        // returned.
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // pictureUrl holds a path, which is appended to the server's address below.
        String picture = await(() -> mia.profile.get("pictureUrl"));

        HttpURLConnection avatar = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + picture).openConnection();
        Bitmap stored = BitmapFactory.decodeStream(avatar.getInputStream());
        // A 400 x 300 picture has to come back as a 200 x 200 square.
        assertEquals(200, stored.getWidth());
        assertEquals(200, stored.getHeight());
    }

    @Test
    public void photoTakenWithTheCameraReachesTheCropScreen() throws Exception {
        signIn(server, account(server, "Mia", "Miles"));
        android.app.Application app = RunnerAndroidApplication.getInstance();
        // The camera feature is turned on only in this test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as the platform does for an app that targets Android 7 or later
        StrictMode.enableDeathOnFileUriExposure();
        // the public pictures directory lies in the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        // tap the avatar and take a photo: the camera writes it to the place it was handed
        CommunityContainerActivity editor = chooseAvatar(0);
        // With camera support on, item 0 leads to a capture intent.
        Intent take = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // EXTRA_OUTPUT is the URI the editor handed over; writing a 400 x 300 PNG through the
        // content resolver fills it the way a camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(take.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, because the photo is already in the place that was handed
        // over.
        shadowOf(editor).receiveResult(take, Activity.RESULT_OK, null);

        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AvatarEditActivity.class.getName(), crop.getComponent().getClassName());
        // avatar_url is a file path; a non-empty file shows that the photo reached the place the
        // crop screen reads from.
        assertTrue(new File(crop.getStringExtra("avatar_url")).length() > 0);
    }

    @Test
    public void contactWhoseEmailHasAnAccountIsOfferedToFollow() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        Accounts.Account mia = account(server, "Mia", "Miles");
        signIn(server, mia);
        // Registering under ContactsContract.AUTHORITY sends the contact queries to AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        // The permission is granted before the find-friends screen opens.
        shadowOf(RunnerAndroidApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // the connections' add-people button opens find friends; its first-time prompt offers the address book
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityContainerActivity.startConnections(host, true);
        CommunityContainerActivity connections = Robolectric.buildActivity(CommunityContainerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The right-hand action is the add-people button that opens find friends.
        clickRightAction(connections);
        connections.findViewById(R.id.textViewAlertAddressBook).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View list = connections.findViewById(R.id.userListView);
        // The row has to show "Rita Runner", the name on Rita's account, where the address book
        // has "Rita R".
        View row = await(() -> shownWith(list, LinearLayout.class, "Rita Runner"));
        // Bob has no account: he is left to invite
        await(() -> shownWith(list, TextView.class, "Bob B"));
        screenshot(connections, "community-contacts");
        row.findViewById(R.id.action_button).performClick();
        // The test waits until the server's follow state from Mia to Rita reads 1.
        await(() -> server.community().followState(mia.id, rita.id) == 1 ? true : null);
    }
}
