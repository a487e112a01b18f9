/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry reachable here
 * serves. It is a plain Activity: every member MainActivity calls is Activity's own.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty, so unlike the library class it needs no AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
