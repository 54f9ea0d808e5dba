/*
 * Clicks one link on the help tab, position 3, of a fresh activity and checks the intent that is
 * started. The example link must give a chooser titled example_pdf whose PDF bytes equal the raw
 * resource for the default locale. The tutorial link must give a browsable VIEW intent for
 * tutorial_url, and the last link must give the store search URI that AppHelper.openAppsPage
 * builds. The default Locale is captured when each test instance is built and restored afterwards,
 * because two tests change it.
 */
package com.syronex.syronex_eclair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Locale;

/** The help tab's three links, on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Reads a raw resource in full, so the PDF handed to the viewer can be compared byte for byte.
     */
    private byte[] raw(Screens screens, int id) throws Exception {
        try (InputStream in = screens.activity.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    private static Screens clicked(int link) {
        Screens screens = new Screens();
        screens.tab(3, HelpFragment.class).findViewById(link).performClick();
        return screens;
    }

    /**
     * peekNextStartedActivity leaves the chooser in the queue, so viewedFile can still take it
     * with getNextStartedActivity.
     */
    @Test
    public void exampleOpensTheExamplePdf() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Screens screens = clicked(R.id.text4);
        Intent chooser = shadowOf(screens.activity).peekNextStartedActivity();
        assertEquals(screens.activity.getString(R.string.example_pdf), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(raw(screens, R.raw.example1), screens.viewedFile());
    }

    /**
     * The French default locale must select the exemple1 resource instead of example1.
     */
    @Test
    public void frenchLocaleOpensTheFrenchExample() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        Screens screens = clicked(R.id.text4);
        assertArrayEquals(raw(screens, R.raw.exemple1), screens.viewedFile());
    }

    @Test
    public void tutorialOpensItsPage() {
        Screens screens = clicked(R.id.text5);
        Intent intent = shadowOf(screens.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(screens.activity.getString(R.string.tutorial_url)), intent.getData());
    }

    @Test
    public void visitUsOpensTheMakersAppsInTheStore() {
        Screens screens = clicked(R.id.visitUs);
        Intent intent = shadowOf(screens.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:Syronex", intent.getDataString());
    }
}
