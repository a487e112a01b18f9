package pro.pridanix.darkbrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, its host here; see the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * setup() runs create, start and resume, so a throw in any of them fails this test.
     */
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
