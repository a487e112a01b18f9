/*
 * Tests that drive MainActivity inside Robolectric. setUp builds the activity and picks out its
 * web view, web client, URL bar and menu icon. Helpers then play the web engine's page events,
 * type into the URL bar and tap popup menu items. Tests check the shadow web view's last loaded
 * URL, the dialogs shown, and the bookmarks saved as JSON in the default shared preferences. Each
 * test gets a newly set-up activity, so START stays the last loaded URL until a step loads
 * something else.
 */
package pro.pridanix.darkbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity loads when it starts; tests compare against it to show that a step
     * loaded nothing new.
     */
    private static final String START = "http://ihzpgne5w6u3xawt.onion/";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private EditText urlBar;
    private ImageView icon;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity has already loaded START and set
        // its WebViewClient before the lookups below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The client the activity registered; calling it directly takes the place of engine
        // callbacks that Robolectric never fires itself.
        client = shadowOf(webView).getWebViewClient();
        urlBar = activity.findViewById(R.id.editText);
        icon = activity.findViewById(R.id.imageView);
    }

    /**
     * The shadow records the URL passed to the most recent loadUrl call; no network fetch happens.
     */
    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Sets the text and then fires the editor action, as the keyboard would; the action code
     * decides whether the activity does anything.
     */
    private void type(String text, int action) {
        urlBar.setText(text);
        urlBar.onEditorAction(action);
    }

    /** Plays the web engine's part: a page starts loading, then finishes. */
    private void page(String url) {
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /**
     * Clicking the icon opens the popup; the newest popup is then fetched and its listener is
     * called with the item, just as a tap would.
     */
    private void pick(int itemId) {
        icon.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * Each Add Bookmark saves the page most recently reported as finished, so two entries are
     * stored, a then b, in that order.
     */
    private void bookmarkTwoPages() {
        page("http://a.onion/");
        pick(R.id.item_addBookmark);
        page("http://b.i2p/");
        pick(R.id.item_addBookmark);
    }

    /**
     * Bookmarks live under the "bookmarks" key as an object that wraps an array of title and url
     * entries; callers must have saved at least one first.
     */
    private JSONArray storedBookmarks() throws Exception {
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("bookmarks", null);
        return new JSONObject(stored).getJSONArray("bookmarks");
    }

    @Test
    public void startSetsProxyAndLoadsTestPage() {
        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        assertEquals("5556", System.getProperty("http.proxyPort"));
        assertEquals("proxy.example", System.getProperty("https.proxyHost"));
        assertEquals("5556", System.getProperty("https.proxyPort"));
        assertEquals(START, lastLoaded());
    }

    @Test
    public void urlBarDoneLoadsOnionAndI2pAndAlertsOnOthers() {
        // GO is ignored and only DONE acts, so START is still the last load.
        type("http://abc.i2p/", EditorInfo.IME_ACTION_GO);
        assertEquals(START, lastLoaded());

        type("http://abc.i2p/", EditorInfo.IME_ACTION_DONE);
        assertEquals("http://abc.i2p/", lastLoaded());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A rejected address loads nothing and shows the alert instead.
        type("example.com", EditorInfo.IME_ACTION_DONE);
        assertEquals("http://abc.i2p/", lastLoaded());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not a .onion or .i2p address.", shadowOf(alert).getMessage().toString());
    }

    /**
     * Case does not matter and a path or query after the host is kept, but a host that only
     * contains .onion, or has nothing before it, is rejected.
     */
    @Test
    public void addressRule() {
        type("X.ONION", EditorInfo.IME_ACTION_DONE);
        assertEquals("X.ONION", lastLoaded());
        type("http://abc.onion/some/path?q=1", EditorInfo.IME_ACTION_DONE);
        assertEquals("http://abc.onion/some/path?q=1", lastLoaded());
        type("abc.onion.com", EditorInfo.IME_ACTION_DONE);
        type(".onion", EditorInfo.IME_ACTION_DONE);
        assertEquals("http://abc.onion/some/path?q=1", lastLoaded());
    }

    @Test
    public void pageLoadEventsDriveSpinnerHistoryUrlBarAndTitle() throws Exception {
        client.onPageStarted(webView, "http://a.onion/", null);
        assertNotNull(icon.getAnimation());
        assertEquals("http://a.onion/", urlBar.getText().toString());

        // A repeat of the current URL is not added, so Back has nothing to go back to.
        client.onPageStarted(webView, "http://a.onion/", null);
        activity.findViewById(R.id.buttonBack).performClick();
        assertEquals(START, lastLoaded());

        client.onPageFinished(webView, "http://a.onion/");
        assertNull(icon.getAnimation());
        pick(R.id.item_addBookmark);
        // The saved title is whatever webView.getTitle() returns at the moment of bookmarking.
        assertEquals(webView.getTitle(), storedBookmarks().getJSONObject(0).getString("title"));
    }

    @Test
    public void backLoadsThePreviousPage() {
        page("http://a.onion/");
        page("http://b.i2p/");
        activity.findViewById(R.id.buttonBack).performClick();
        assertEquals("http://a.onion/", lastLoaded());
    }

    @Test
    public void popupMenuAddsShowsBookmarksAndReloads() throws Exception {
        bookmarkTwoPages();
        JSONArray bookmarks = storedBookmarks();
        assertEquals(2, bookmarks.length());
        assertEquals("http://a.onion/", bookmarks.getJSONObject(0).getString("url"));
        assertEquals("http://b.i2p/", bookmarks.getJSONObject(1).getString("url"));
        assertEquals(webView.getTitle(), bookmarks.getJSONObject(1).getString("title"));

        // Pointing the web view elsewhere shows that Reload goes back to b.i2p, the last page
        // reported finished, and not to the web view's latest load.
        webView.loadUrl("about:blank");
        pick(R.id.item_reload);
        assertEquals("http://b.i2p/", lastLoaded());

        pick(R.id.item_showBookmark);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each stored bookmark gives one row in the list.
        assertEquals(2, menu.getListView().getAdapter().getCount());

        // A bookmark saved while the page had no title has no "title" key; it and the rest are still listed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("bookmarks", "{\"bookmarks\":[{\"url\":\"http://a.onion/\"},{\"title\":\"B\",\"url\":\"http://b.i2p/\"}]}").commit();
        pick(R.id.item_showBookmark);
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
    }

    @Test
    public void pickingABookmarkLoadsIt() {
        bookmarkTwoPages();
        pick(R.id.item_showBookmark);
        // Row 1 is the second saved bookmark, b.i2p.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("http://b.i2p/", lastLoaded());
    }
}
