/*
 * Robolectric tests of start-up and looks: splash and permissions, help pages, settings and
 * language, themes, backgrounds and the social screen. Screens are walked with ActivityController:
 * next hands the current controller to Screens.next, which waits up to TIMEOUT_MS for the
 * following screen. Views are tapped by id or found with find, a depth-first search for the first
 * match. Results are read back from AppSettings (language, theme id, custom background, rated
 * state). A shown background is checked against the bitmap that the universal image loader holds
 * in its memory cache.
 */
package com.obtetec.music;

import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetec.music.device.Screens;
import com.obtetec.music.media.activity.CameraActivity;
import com.obtetec.music.media.activity.CropPhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

import unnamed.AppSettings;
import unnamed.MusicManager;
import unnamed.ThemeItem;

public class LooksTest extends AppTestCase {

    private static final String BG = "assets://data/backgrounds/";
    private static final String STORE = "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.obtetec.music";

    @Test
    @Config(qualifiers = "+fr-rFR")
    public void startUp() {
        // The French device locale set by Config makes the splash store FR as the language.
        ActivityController<? extends Activity> screen = splash();
        assertEquals("FR", AppSettings.getLanguage(app()));
        String route = "";
        // Walks start-up until the main screen: on help it presses start, elsewhere back,
        // recording each screen reached.
        while (!(screen.get() instanceof SmartMainActivity)) {
            if (screen.get() instanceof SmartHelpActivity) {
                screen.get().findViewById(R.id.btn_start).performClick();
            } else {
                Screens.back(screen.get());
            }
            screen = next(screen);
            route += screen.get().getClass().getSimpleName() + " ";
        }
        // Settings comes between help and main, and back on it moves on to main.
        assertEquals("SmartHelpActivity SmartSettingActivity SmartMainActivity ", route);
        // -1 is DialogInterface.BUTTON_POSITIVE, the rate dialog's yes, which opens the store page
        // and marks the app rated.
        assertEquals(STORE, started(screen.get(), -1)); // the rate dialog, while not rated
        assertTrue(AppSettings.isRated(app()));
        MusicManager data = MusicManager.getInstance();
        // After the first run there are six songs, four themes and no playlists.
        assertEquals(asList(6, 4, 0), asList(data.getAllTracks().size(), data.getThemes().size(), data.getPlaylists().size()));
        // A second launch goes straight from splash to main.
        assertEquals(SmartMainActivity.class, next(splash()).get().getClass());
    }

    @Test
    public void refusedPermissionClosesApp() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = splash().get();
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Camera is the third permission requested.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[2]);
        // -1 is PERMISSION_DENIED for the first permission and 0 is PERMISSION_GRANTED for the
        // other two; one refusal is enough to show the toast and finish.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, 0, 0});
        assertEquals(app().getString(R.string.info_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void help() {
        SmartHelpActivity help = Robolectric.buildActivity(SmartHelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.view_pager);
        ViewGroup dots = (ViewGroup) help.findViewById(R.id.layout_page);
        // Six help pages, each with one dot.
        assertEquals(asList(6, 6), asList(pager.getAdapter().getCount(), dots.getChildCount()));
        pager.setCurrentItem(2);
        Screens.idle();
        for (int i = 0; i < 6; i++) {
            // Only the dot of page 2 uses circle_main, compared by constant state because each
            // getDrawable call returns a new instance.
            assertEquals(i == 2, dots.getChildAt(i).getBackground().getConstantState() == help.getDrawable(R.drawable.circle_main).getConstantState());
        }
        // With the main screen marked as opened, back from help starts main.
        AppSettings.setMainScreenOpened(app(), true);
        Screens.back(help);
        assertEquals(".SmartMainActivity", shadowOf(help).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void settingsAndLanguage() {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SmartSettingActivity.class).setup();
        Activity settings = screen.get();
        // Waits until tv_video has text, after which the settings rows are filled.
        assertTrue(Screens.waitFor(() -> hasText(settings, R.id.tv_video), TIMEOUT_MS));
        assertEquals(asList("Settings", "Language", "English", "Theme", "Ocean", "Sleep timer", "Off"), Screens.texts(settings));
        settings.findViewById(R.id.layout_language).performClick();
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        // Position 1 of the language dialog is French.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Screens.idle();
        assertEquals("FR", AppSettings.getLanguage(app()));
        // The texts change in place; the theme name Ocean is not translated.
        assertEquals(asList("Paramètres", "Langue", "French", "Thème", "Ocean", "Minuterie de veille", "Désactivée"), Screens.texts(settings));
        settings.findViewById(R.id.layout_theme).performClick();
        // Theme opens a screen; back from it yields a settings screen that is still French.
        screen = next(screen);
        Screens.back(screen.get());
        screen = next(screen);
        assertEquals("Paramètres", Screens.title(screen.get()));
        screen.get().findViewById(R.id.layout_sleep_mode).performClick();
        assertEquals(SmartSleepModeActivity.class, next(screen).get().getClass());
    }

    @Test
    public void themes() {
        startMain().findViewById(R.id.layout_theme).performClick();
        ActivityController<? extends Activity> screen = next(null);
        // Four themes in a grid of four cells.
        GridView grid = grid(screen.get(), R.id.grid_theme, 4);
        // The check mark belongs to the current theme, Ocean.
        assertEquals(asList("Theme", "Tap a theme to preview it", "✓", "Ocean", "Forest", "Sunset", "Night"), Screens.texts(screen.get()));
        // Tapping Forest, cell 1, opens a preview in its colours and background.
        grid.getChildAt(1).findViewById(R.id.layout_img).performClick();
        screen = next(screen);
        ThemeItem forest = MusicManager.getInstance().getThemes().get(1);
        assertColours(screen.get(), forest);
        assertBackground(screen.get(), BG + "forest.png");
        Screens.back(screen.get());
        screen = next(screen);
        // The preview does not apply the theme; the current theme is still id 1.
        assertEquals(1, MusicManager.getInstance().getCurrentTheme(app()).getId());
        grid(screen.get(), R.id.grid_theme, 4).getChildAt(1).findViewById(R.id.layout_img).performClick();
        screen = next(screen);
        screen.get().findViewById(R.id.btn_apply).performClick();
        screen = next(screen);
        // Theme ids start at 1, so Forest at list index 1 is stored as 2 once applied.
        assertEquals(2, AppSettings.getThemeId(app()));
        Screens.back(screen.get());
        // Back on main, the toolbar and tiles use Forest's colours.
        assertColours(next(screen).get(), forest);
    }

    @Test
    public void changeAndRemoveBackground() throws Exception {
        startMain();
        // A photo in the app's storage folder is made the custom background; picking a built-in
        // one later deletes it.
        File photo = new File(MusicManager.getInstance().getStorageDir(app(), false), "IMG_1.jpg");
        assertTrue(photo.createNewFile());
        AppSettings.setCustomBackground(app(), photo.getPath());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SmartThemeActivity.class).setup();
        // Two rounds pick slate in cell 3: first it is unchecked because the photo is current,
        // then it is checked because slate is.
        for (int i = 0; i < 2; i++) {
            fab(screen.get(), R.string.title_change_background).performClick();
            screen = next(screen);
            GridView grid = grid(screen.get(), R.id.grid_background, 6);
            assertEquals(i == 1, grid.getChildAt(3).findViewById(R.id.icon_check).isShown());
            grid.getChildAt(3).findViewById(R.id.layout_root).performClick();
            screen = next(screen);
            assertEquals(BG + "slate.png", AppSettings.getCustomBackground(app()));
            assertBackground(screen.get(), BG + "slate.png");
        }
        // Replacing the photo with a built-in background deleted its file.
        assertFalse(photo.exists());
        fab(screen.get(), R.string.title_remove_background).performClick();
        assertEquals("", AppSettings.getCustomBackground(app()));
        // Removing the custom background brings back the theme's ocean.png.
        assertBackground(screen.get(), BG + "ocean.png");
    }

    @Test
    public void addYourBackground() throws Exception {
        SmartMainActivity main = startMain();
        // With no camera the entry goes straight to the gallery, so -1 picks no dialog option.
        assertEquals(Intent.ACTION_PICK, add(main, -1).getAction());
        // With one camera a dialog offers camera (0) and gallery (1).
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera
        Intent pick = add(main, 1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Reading the picked content uri returns the forest picture.
        shadowOf(app().getContentResolver()).registerInputStream(picked, app().getAssets().open("data/backgrounds/forest.png"));
        shadowOf(main).receiveResult(pick, RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop screen is asked for a 9:16 ratio.
        assertEquals(asList(9, 16), asList(crop.getIntExtra("ratio_w", 0), crop.getIntExtra("ratio_h", 0)));
        CropPhotoActivity cropScreen = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        // tv_img_info is shown once the picture has loaded for cropping.
        assertTrue(Screens.waitFor(() -> cropScreen.findViewById(R.id.tv_img_info).isShown(), TIMEOUT_MS));
        cropScreen.findViewById(R.id.icon_rotate).performClick();
        cropScreen.findViewById(R.id.icon_done).performClick();
        assertTrue(Screens.waitFor(cropScreen::isFinishing, TIMEOUT_MS));
        // Robolectric does not pass one activity's result to another, so the crop result is handed
        // to main by hand.
        shadowOf(main).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        assertBackground(main, "file://" + AppSettings.getCustomBackground(app()));
        Intent camera = add(main, 0);
        ActivityController<CameraActivity> shooting = Robolectric.buildActivity(CameraActivity.class, camera).setup();
        CameraActivity shooter = shooting.get();
        Screens.idle();
        assertTrue(((ViewGroup) shooter.findViewById(R.id.camera_preview)).getChildAt(0).isShown());
        // Back from the background, the preview shows the camera again.
        shooting.pause().resume();
        assertTrue(((ViewGroup) shooter.findViewById(R.id.camera_preview)).getChildAt(0).isShown());
        shooter.findViewById(R.id.btn_take_pic).performClick();
        assertTrue(Screens.waitFor(() -> shooter.findViewById(R.id.btn_done).isShown(), TIMEOUT_MS));
        shooter.findViewById(R.id.btn_done).performClick();
        // The data extra holds the path of the saved picture file.
        String picture = shadowOf(shooter).getResultIntent().getStringExtra("data");
        assertTrue(new File(picture).isFile());
        shadowOf(main).receiveResult(camera, shadowOf(shooter).getResultCode(), shadowOf(shooter).getResultIntent());
        // The camera picture goes on to the crop screen through the path extra.
        assertEquals(picture, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("path"));
    }

    @Test
    public void social() {
        SmartSocialActivity social = Robolectric.buildActivity(SmartSocialActivity.class).setup().get();
        assertEquals(STORE, started(social, R.id.layout_rate_me));
        assertTrue(AppSettings.isRated(app()));
        // The developer-page entry opens a store address that ends with the developer's page.
        assertTrue(started(social, R.id.layout_new_game).endsWith("store/apps/developer?id=ExampleDeveloper"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@mail.example", started(social, R.id.layout_email));
        // Share leaves no recorded started activity, so started returns none.
        assertEquals("none", started(social, R.id.layout_share));
        started(social, R.id.login_button);
        // Only the login button's error toast is checked, not what it started.
        assertEquals(app().getString(R.string.info_login_error), ShadowToast.getTextOfLatestToast());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityController<? extends Activity> splash() {
        return Robolectric.buildActivity(SmartSplashActivity.class).setup();
    }

    private static ActivityController<? extends Activity> next(ActivityController<? extends Activity> current) {
        return Screens.next(current, TIMEOUT_MS);
    }

    /** Taps the view (-1: the dialog's yes); returns the action and data of what it started. */
    private static String started(Activity activity, int id) {
        (id < 0 ? getLatestAlertDialog().getButton(id) : activity.findViewById(id)).performClick();
        // Runs posted work so that what the click starts is recorded before it is read.
        Screens.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A tap that starts nothing returns none, otherwise the action and data string joined by a
        // space.
        return intent == null ? "none" : intent.getAction() + " " + intent.getDataString();
    }

    /** Taps "add your background" in the drawer and the photo option (-1: none); returns the intent started. */
    private static Intent add(Activity activity, int option) {
        // Finds the drawer entry by its text and taps its parent, the row.
        String add = activity.getString(R.string.title_add_your_background);
        ((View) find(activity.getWindow().getDecorView(), v -> v instanceof TextView && add.contentEquals(((TextView) v).getText()))
                .getParent()).performClick();
        Screens.idle();
        // With an option, taps that position in the photo dialog; -1 expects no dialog.
        if (option >= 0) {
            ListView options = getLatestAlertDialog().getListView();
            options.performItemClick(options.getChildAt(option), option, option);
        }
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static int colour(View view) {
        // Toolbar and tiles are painted with plain colour drawables; any other background would
        // throw ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The toolbar and a home tile in the theme's colours. */
    private static void assertColours(Activity activity, ThemeItem theme) {
        // Library tile colour 5 belongs to the layout_all_playlist tile.
        assertEquals(asList(theme.getPrimaryColor(), theme.getLibraryTileColors().get(5)),
                asList(colour(activity.findViewById(R.id.toolbar)), colour(activity.findViewById(R.id.layout_all_playlist))));
    }

    /** Waits until the window shows the screen-sized bitmap the image loader holds for the uri. */
    private static void assertBackground(Activity activity, String uri) {
        View window = activity.getWindow().getDecorView();
        // The cache key is the uri plus "_WIDTHxHEIGHT" of the screen; being the same object as
        // that cached bitmap shows that the window shows the loaded image at screen size.
        assertTrue(uri, Screens.waitFor(() -> window.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) window.getBackground())
                .getBitmap() == ImageLoader.getInstance().getMemoryCache().get(uri + "_" + Screens.WIDTH + "x" + Screens.HEIGHT), TIMEOUT_MS));
    }

    private static GridView grid(Activity activity, int id, int count) {
        // Polls until the grid has count cells, then looks it up again for the caller.
        assertTrue(Screens.waitFor(() -> ((GridView) activity.findViewById(id)).getChildCount() == count, TIMEOUT_MS));
        return (GridView) activity.findViewById(id);
    }

    private static View fab(Activity activity, int label) {
        // Searches only inside the btn_more menu, matching a button by its label text.
        return find(activity.findViewById(R.id.btn_more), v -> v instanceof FloatingActionButton
                && activity.getString(label).equals(((FloatingActionButton) v).getLabelText()));
    }

    /**
     * Depth-first, parent before children; returns the first match or null when none is found.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
