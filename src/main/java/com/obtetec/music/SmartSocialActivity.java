/*
 * Shows the social and about screen: themed menu rows for rating, inviting, more apps and email,
 * the app version, and either a login button or the stored Facebook profile. Setup runs in
 * onSettingsLoaded, and showProfile chooses between profile and login button from the id kept in
 * AppSettings. Logging in registers a callback through the CallbackManager made in onCreate, which
 * onActivityResult feeds. On success a Graph "me" request stores the name, id and email in
 * AppSettings and calls showProfile again. The rate row marks the app as rated and refreshes the
 * indicator icon.
 */
package com.obtetec.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.SendButton;
import com.facebook.share.widget.ShareButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.BrowserUtils;
import unnamed.MenuConfig;
import unnamed.NetworkUtils;
import unnamed.StringUtils;

/**
 * Serves as its own click and connectivity listener; onClick dispatches on view id.
 */
public class SmartSocialActivity extends SmartFragmentActivity implements View.OnClickListener,
        MenuConfig, SmartFragmentActivity.ConnectivityListener {
    public static final String TAG = SmartSocialActivity.class.getSimpleName();
    /**
     * Divider views that onSettingsLoaded tints with the theme divider color.
     */
    public static final int[] dividerIds = new int[]{
            R.id.divider1, R.id.divider2, R.id.divider3, R.id.divider4, R.id.divider5, R.id.divider6
    };
    /**
     * img_indicator1 is left out on purpose. Its color depends on the rated state and is set in
     * updateRateIndicator.
     */
    public static final int[] menuIconIds = new int[]{
            R.id.ic_rate_meapp, R.id.ic_share_meapp, R.id.img_indicator2,
            R.id.ic_more_game, R.id.img_indicator3, R.id.ic_email, R.id.img_indicator4
    };
    /**
     * Labels given the theme text color and the regular typeface; the version label and the name
     * view are styled separately.
     */
    public static final int[] labelIds = new int[]{
            R.id.tv_appname, R.id.tv_rate_us, R.id.tv_share, R.id.tv_new_game, R.id.tv_email
    };
    // LoginButton button
    private LoginButton loginButton;
    // Name textview
    private TextView facebookNameView;
    // Avatar image view
    private ImageView avatarView;
    // Like button
    private LikeView likeView;
    // Share button
    private ShareButton shareButton;
    // Send button
    private SendButton sendButton;
    // Callback manager for facebook
    private CallbackManager callbackManager;
    // Profile layout
    private RelativeLayout socialLayout;
    // Indicator icon
    private MaterialDesignIconView indicatorIcon;
    // AVATAR IMAGE OPTIONS
    private DisplayImageOptions avatarOptions;
    // Permissions for facebook
    private ArrayList<String> loginPermissions;
    // Flag determines if the login callback is registered
    private boolean loginInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);
        // Init callback manager here
        callbackManager = CallbackManager.Factory.create();
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();
        // Setup toolbar
        setupToolbar();
        // Setup back operation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Set title
        setActionBarTitleRes(R.string.info_connect_with_your_friend);
        // Init back indicator
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        // Setup current screen
        currentScreen = "SocialScreen";
        // Init background
        initBackground();
        // Load banner
        loadFacebookBanner();
        // Handle connectivity change
        registerNetworkListener(this);
        // Init app avatar options
        avatarOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.ic_rec_music_default)
                .displayer(new RoundedBitmapDisplayer(1000))
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        // Apply divider color
        for (int id : dividerIds) {
            findViewById(id).setBackgroundColor(themeSettings.getDividerColor());
        }

        // Tints the seven icon ids with the theme icon color; the first indicator is left to
        // updateRateIndicator.
        int len = menuIconIds.length;
        for (int i = 0; i < len; i++) {
            MaterialDesignIconView icon = (MaterialDesignIconView) findViewById(menuIconIds[i]);
            icon.setTextColor(themeSettings.getIconColor());
        }

        len = labelIds.length;
        for (int i = 0; i < len; i++) {
            TextView label = (TextView) findViewById(labelIds[i]);
            label.setTextColor(themeSettings.getTextColor());
            label.setTypeface(regularTypeface);
        }

        // Assigned before updateRateIndicator is called below, which sets this icon's glyph and
        // color.
        indicatorIcon = (MaterialDesignIconView) findViewById(R.id.img_indicator1);

        // Display version name
        TextView versionLabel = (TextView) findViewById(R.id.tv_version);
        // Fills the version format string with the version name returned by NetworkUtils.
        versionLabel.setText(String.format(getString(R.string.info_version_format1),
                NetworkUtils.getVersionName(this)));
        versionLabel.setTypeface(regularTypeface);
        versionLabel.setTextColor(themeSettings.getTextColor());

        // Setup facebook name view
        facebookNameView = (TextView) findViewById(R.id.tv_name_fb);
        facebookNameView.setTypeface(boldTypeface);
        facebookNameView.setTextColor(themeSettings.getTextColor());
        avatarView = (ImageView) findViewById(R.id.img_avatar);

        // socialLayout, avatarView and facebookNameView, like avatarOptions built above, have to
        // be set before showProfile runs further down, because it writes to all of them.
        socialLayout = (RelativeLayout) findViewById(R.id.layout_social);
        // Setup rate layout
        findViewById(R.id.layout_rate_me).setOnClickListener(this);
        // Setup share layout
        findViewById(R.id.layout_share).setOnClickListener(this);
        // Setup new game layout
        findViewById(R.id.layout_new_game).setOnClickListener(this);
        // Setup email layout
        findViewById(R.id.layout_email).setOnClickListener(this);
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // A click reaches this activity's onClick, which starts loginWithFacebook.
        loginButton.setOnClickListener(this);
        likeView = (LikeView) findViewById(R.id.btn_like);
        likeView.setLikeViewStyle(LikeView.Style.BUTTON);
        shareButton = (ShareButton) findViewById(R.id.btn_share);
        sendButton = (SendButton) findViewById(R.id.btn_send);
        // Update rate indicator
        updateRateIndicator();
        // Show facebook profile or login button
        showProfile();
        // Setup share button content
        setupShareButton();
        // Setup send button content
        setupSendButton();
        // Setup like button
        setupLikeButton();
        // Init permissions
        loginPermissions = new ArrayList<String>();
        // The read permissions passed to the login request in loginWithFacebook: the public
        // profile and the email.
        loginPermissions.add("public_profile");
        loginPermissions.add("email");
    }

    // Update rate indicator icon and color
    private void updateRateIndicator() {
        // isRated picks both the glyph, a chevron once rated and a warning before, and its color,
        // the theme icon color or pink.
        indicatorIcon.setText(Html.fromHtml(getString(AppSettings.isRated(this)
                ? R.string.icon_chevron_right : R.string.icon_warning)));
        if (AppSettings.isRated(this)) {
            indicatorIcon.setTextColor(themeSettings.getIconColor());
        } else {
            indicatorIcon.setTextColor(getResources().getColor(R.color.pink));
        }
    }

    // Show facebook profile when logged in, else the login button
    private void showProfile() {
        // An empty stored id means not logged in, so the profile is hidden and the login button is
        // shown.
        if (StringUtils.isEmpty(AppSettings.getFacebookId(this))) {
            socialLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        } else {
            socialLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            // The avatar comes from the Graph picture endpoint for the stored id in large size and
            // is drawn with avatarOptions, which round it and cache it in memory and on disk.
            String avatarUri = String.format("https://graph.facebook.com/%1$s/picture?type=large",
                    AppSettings.getFacebookId(this));
            ImageLoader.getInstance().displayImage(avatarUri, avatarView, avatarOptions);
            facebookNameView.setText(AppSettings.getFacebookName(this));
        }
    }

    // Set share button content
    private void setupShareButton() {
        // Share and send buttons both get link content with the share text, the app name and a
        // fixed page link; only the send content also carries an image.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .c(getString(R.string.info_share))
                .d(getString(R.string.app_name))
                .setContentUrl(Uri.parse("https://www.facebook.com/example-page")).build();
        shareButton.setShareContent(content);
    }

    // Set send button content
    private void setupSendButton() {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .c(getString(R.string.info_share))
                .setImageUrl(Uri.parse("https://images.example/share.png"))
                .d(getString(R.string.app_name))
                .setContentUrl(Uri.parse("https://www.facebook.com/example-page")).build();
        sendButton.setShareContent(content);
    }

    // Set page for like button
    private void setupLikeButton() {
        // The like button targets a fixed page as a page object.
        likeView.setObjectIdAndType("https://www.facebook.com/example-page", LikeView.ObjectType.PAGE);
    }

    // Show app invite dialog
    private void inviteFriends() {
        // When the invite dialog cannot be shown, nothing happens and no message is given.
        if (com.facebook.share.widget.AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://www.facebook.com/example-page")
                    .setPreviewImageUrl("https://images.example/share.png").build();
            com.facebook.share.widget.AppInviteDialog.show(this, content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Close activity when user click back icon in action bar
                closeActivity();
            }
            break;
        }
        // Home finishes the activity but still passes the item to the base handler and returns its
        // result.
        return super.onOptionsItemSelected(item);
    }

    // Close activity
    private void closeActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        avatarOptions = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back key event here
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Returning true consumes the back key after finishing.
                closeActivity();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_rate_me: {
                // The store URL is built from this app's package name.
                String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
                BrowserUtils.openUrl(this, url);
                // Mark app as rated
                AppSettings.setRated(this, true);
                // The rated flag is set as soon as the store page is opened, and the indicator
                // switches to the chevron and icon color right away.
                updateRateIndicator();
            }
            break;
            case R.id.layout_share: {
                inviteFriends();
            }
            break;
            case R.id.layout_new_game: {
                BrowserUtils.openUrl(this, "https://play.google.com/store/apps/developer?id=ExampleDeveloper");
            }
            break;
            case R.id.layout_email: {
                // Hands a fixed support address and the report-bug string to
                // BrowserUtils.sendEmail.
                BrowserUtils.sendEmail(this, "support@mail.example", getString(R.string.info_report_bug), null);
            }
            break;
            case R.id.login_button: {
                loginWithFacebook();
            }
            break;
            default:
                break;
        }
    }

    // Login with Facebook
    private void loginWithFacebook() {
        // loginInProgress is set on the first click and is not cleared in this class, so the
        // callback is registered only once, while the login request below is made on every click.
        if (!loginInProgress) {
            loginInProgress = true;
            loginButton.registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
                @Override
                public void onSuccess(com.facebook.login.LoginResult loginResult) {
                    // A null result is ignored; otherwise the button is hidden at once and the
                    // profile is fetched asynchronously.
                    if (loginResult != null) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        // Hide login button when login done
                        loginButton.setVisibility(View.GONE);
                        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // optString returns an empty string for a missing key, so
                                        // absent fields become empty rather than null.
                                        String name = object.optString("name");
                                        String fbUserId = object.optString("id");
                                        String email = object.optString("email");
                                        // A name that isNumber accepts is replaced by the unknown
                                        // title, and an email it accepts is replaced by an address
                                        // built from the user id.
                                        if (StringUtils.isNumber(name)) {
                                            name = getString(R.string.title_unknown);
                                        }
                                        if (StringUtils.isNumber(email)) {
                                            email = "fb_" + fbUserId + "@users.example";
                                        }
                                        // Store email address here
                                        AppSettings.setFacebookEmail(SmartSocialActivity.this, email);
                                        AppSettings.setFacebookId(SmartSocialActivity.this, fbUserId);
                                        AppSettings.setFacebookName(SmartSocialActivity.this, name);
                                        // The profile is stored first and then shown, because
                                        // showProfile reads it back from AppSettings.
                                        showProfile();
                                    }
                                });
                        request.executeAsync();
                    }
                }

                @Override
                public void onCancel() {
                    // Show toast for login failed
                    showLongToastRes(R.string.info_login_error);
                }

                @Override
                public void onError(FacebookException e) {
                    // Show toast for login failed
                    showLongToastRes(R.string.info_login_error);
                }
            });
        }
        // The login starts here with the read permissions; its result comes back through
        // onActivityResult and the callback manager.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, loginPermissions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the callback manager is what delivers the login result to the callback
        // registered in loginWithFacebook.
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Only a regained connection reloads the banner; a lost one is ignored.
        if (connected) {
            // Load banner
            loadFacebookBanner();
        }
    }
}
