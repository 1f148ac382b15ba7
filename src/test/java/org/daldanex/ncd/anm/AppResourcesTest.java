/*
 * Checks that Robolectric starts the App declared in the manifest, that it is the same object
 * App.getInstance returns, that its app_name string resolves, and that the manifest's theme turns
 * on the AppCompat action bar.
 */
package org.daldanex.ncd.anm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;

import org.robolectric.RuntimeEnvironment;

import org.daldanex.ncd.choaddtreatment.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build's resources and the app's own manifest, as Robolectric loads them. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void appFromManifestLoadsItsThemeAndStrings() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(app, App.getInstance());
        assertEquals("NCD", app.getString(R.string.app_name));

        // The manifest theme is applied first because obtainStyledAttributes reads the attribute
        // from the current theme.
        app.setTheme(app.getApplicationInfo().theme);
        TypedArray a = app.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar});
        try {
            assertTrue(a.getBoolean(0, false));
        } finally {
            a.recycle();
        }
    }
}
