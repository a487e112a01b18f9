/*
 * A single-screen browser that loads pages only when their host ends in .onion or .i2p, after
 * routing its WebView through an HTTP/HTTPS proxy set up at startup. Every navigation passes
 * through browseTo, which checks the host with hostOf and then loads the page. The WebViewClient
 * callbacks then keep shared state up to date: the newest-first urlHistory list, the current page
 * title and the URL bar. Bookmarks are a JSON object stored under the "bookmarks" preference key.
 * The popup menu adds to them, and the context menu callbacks list and open them.
 */
package pro.pridanix.darkbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Proxy;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Newest-first navigation history, with index 0 as the page being shown. onPageStarted pushes
     * entries onto the front and the back button pops them.
     */
    private ArrayList<String> urlHistory = new ArrayList<String>();
    /**
     * Spins the activity icon around its own centre while a page loads. It starts in onPageStarted
     * and is cleared in onPageFinished.
     */
    private RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Title of the last page that finished loading. Add-bookmark stores it alongside
     * urlHistory.get(0).
     */
    private String CurrentWebViewTitle = "";
    final int CONTEXT_MENU_VIEW = Menu.FIRST;
    final int CONTEXT_MENU_EDIT = Menu.FIRST + 1;
    final int CONTEXT_MENU_ARCHIVE = Menu.FIRST + 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final EditText urlBar = (EditText) findViewById(R.id.editText);
        final Button backButton = (Button) findViewById(R.id.buttonBack);
        final WebView wv = (WebView) findViewById(R.id.webView);
        final ImageView actIcon = (ImageView) findViewById(R.id.imageView);

        // A linear interpolator and infinite repeat give a steady spin of one full turn every 3
        // seconds until clearAnimation is called.
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);

        //URL Bar Standard Activity Method
        urlBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action navigates. Returning false for any other action
                // leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d("KEYBOARD", "DONE EDITING, Nabigate to: " + v.getText().toString());
                    browseTo(v.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("backButton", "setOnClickListener");
                Log.d("backButton", urlHistory.toString());
                // History needs a previous entry to go back to. For example, with [c, b, a],
                // removing index 0 leaves [b, a] and loads b. onPageStarted then sees b already at
                // the front and does not push it again.
                if (urlHistory.size() > 1) {
                    urlHistory.remove(0);
                    browseTo(urlHistory.get(0));
                }
            }
        });
        
        // Pages need JavaScript. The client below links load events to the spinner, history and
        // URL bar.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("WEBVIEw", "ON PAGE FINISHED");
                actIcon.clearAnimation();
                // Captured here, not at page start, because the title is only reliable once the
                // document has loaded.
                CurrentWebViewTitle = view.getTitle();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                actIcon.startAnimation(anim);

                // A URL is pushed only if it differs from the current front entry. So reloading
                // the same page, or going back (where the target is already at index 0), does not
                // duplicate it.
                if (urlHistory.size() > 0) {
                    if (!TextUtils.equals(urlHistory.get(0), url)) {
                        urlHistory.add(0, url);
                    }
                } else urlHistory.add(0, url);

                EditText et = (EditText) findViewById(R.id.editText);
                // Keeps the URL bar in sync with the URL the WebView actually started, not only
                // what the user typed.
                et.setText(url);
            }
        });

        // The bookmarks context menu is registered on the icon, but long-press is disabled. The
        // menu therefore opens only through showContextMenu from the popup's show-bookmarks item.
        registerForContextMenu(actIcon);
        actIcon.setLongClickable(false);

        actIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, actIcon);
                popup.getMenuInflater().inflate(R.menu.options_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Read fresh on every menu click so each item sees the latest saved list.
                        // The fallback string parses to an object holding an empty bookmarks
                        // array.
                        String bookmarks = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("bookmarks", "{bookmarks:[]}");

                        switch (item.getItemId()) {
                            case R.id.item_addBookmark:
                                // Bookmarks the page currently at the front of the history.
                                String url = urlHistory.get(0);
                                JSONObject settingsObj = new JSONObject();
                                JSONArray bookmarksArr = new JSONArray();
                                Log.d("bookmark", "item_addBookmark");

                                try {
                                    JSONArray existingBookmarks = new JSONObject(bookmarks).getJSONArray("bookmarks");
                                    JSONObject newBookmark = new JSONObject();
                                    newBookmark.put("title", CurrentWebViewTitle);
                                    newBookmark.put("url", url);
                                    existingBookmarks.put(newBookmark);

                                    // The whole object is rebuilt around the appended array and
                                    // then written back over the old preference value.
                                    settingsObj.put("bookmarks", existingBookmarks);

                                    Log.d("bookmark", settingsObj.toString());
                                } catch (Exception e) {
                                    Log.e("bookmark", e.toString());
                                }

                                Log.d("bookmark", "Write to sharedperfs: " + settingsObj.toString());
                                // commit writes synchronously, so the context menu built right
                                // after sees the new entry.
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("bookmarks", settingsObj.toString()).commit();

                                break;
                            case R.id.item_showBookmark:
                                Log.d("bookmarks", bookmarks);

                                JSONObject settings = null;
                                try {
                                    settings = new JSONObject(bookmarks);
                                } catch (Exception e) {
                                    Log.e("popmenu", e.toString());
                                }

                                // Opens the menu that onCreateContextMenu fills from the stored
                                // bookmarks.
                                actIcon.showContextMenu();

                                break;
                            case R.id.item_reload:
                                // Reload goes through browseTo again, so the host check is
                                // repeated.
                                browseTo(urlHistory.get(0));
                                break;
                        }


                        // Shown for every popup item, including ones the switch does not handle.
                        Toast.makeText(MainActivity.this, "You Clicked : " + item.toString(), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                popup.show();

            }
        });

        //Set Proxy
        setProxy("proxy.example", 5556);

        //Test Load
        browseTo("http://ihzpgne5w6u3xawt.onion/");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rebuilt from preferences each time the menu opens, so it always reflects the saved list.
        menu.setHeaderTitle("Bookmarks");

        String bookmarks = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("bookmarks", "{bookmarks:[]}");

        JSONArray existingBookmarks;
        try {
            existingBookmarks = new JSONObject(bookmarks).getJSONArray("bookmarks");
            for (int i = 0; i < existingBookmarks.length(); i++) {
                String title = existingBookmarks.getJSONObject(i).optString("title");
                // Each item's id is its array index i. onContextItemSelected uses that id to look
                // the bookmark up again.
                menu.add(0, i, 0, title);
            }
        } catch (Exception e) {
            Log.e("onCreateContextMenu", e.toString());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Get Bookmark ID

        String bookmarks = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("bookmarks", "{bookmarks:[]}");

        JSONArray existingBookmarks = null;
        try {
            existingBookmarks = new JSONObject(bookmarks).getJSONArray("bookmarks");
            // Re-reads the stored list and indexes it by item id. This works as long as the list
            // has not changed since the menu was built.
            String url = existingBookmarks.getJSONObject(item.getItemId()).getString("url");


            browseTo(url);
        } catch (Exception e) {
            Log.e("onContextItemSelected", e.toString());
        }

        // The bookmark has already been opened above. The superclass result is returned for the
        // framework.
        return super.onContextItemSelected(item);
    }

    private void browseTo(String url) {

        // The whole host must match: at least one character, a dot, then onion or i2p.
        Pattern mPattern = Pattern.compile(".+\\.(onion|i2p)");
        String host = hostOf(url);
        Matcher m = mPattern.matcher(host == null ? "" : host.toLowerCase(Locale.ROOT));
        // Rejected addresses only show a dismissible alert. Nothing loads and history is
        // untouched.
        if (!m.matches()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("Not a .onion or .i2p address.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            Log.d("browseTo", "No domain found");
        } else {
            WebView wv = (WebView) findViewById(R.id.webView);
            Log.d("browseTo", url);
            // Loads the URL exactly as given. History and the URL bar are updated later by
            // onPageStarted.
            wv.loadUrl(url);
        }
    }

    /**
     * Extracts the host for the domain check, or returns null when the input is null or has no
     * parsable host.
     */
    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        return uri.getHost();
    }

    private void setProxy(String host, int port) {
        // The same host and port are set for both http and https through the standard JVM proxy
        // properties.
        Log.v("WebViewProxy", String.format("Setting proxy (%s, %s) with >= 5.0 API.", host, port));
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");
        try {
            Context appContext = getApplicationContext();

            // Through reflection, reads the application's LoadedApk and its map of registered
            // broadcast receivers (context to receiver map).
            Class applicationCls = Class.forName("android.app.Application");
            Field mLoadedApkField = applicationCls.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkCls = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkCls.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Receivers are picked by class name. Each one found is sent a proxy-change
                    // intent directly, so it picks up the system properties set above without a
                    // real system broadcast.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);

                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            return;
        } catch (Exception e) {
            // If any reflective step fails, the error is only logged. The system properties set
            // earlier stay in place.
            Log.e("WebViewProxy", "Exception while setting Proxy : " + e.getMessage());
        }
    }
}
