/*
 * Starts MainActivity through Screens. The pager adapter must hold five pages titled functions,
 * integrals, equations, help and faq in that order. editText1 must be found at start without
 * choosing a tab, and the FAQ tab's first child TextView must show faq_text.
 */
package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFiveTitledTabs() {
        MainActivity activity = new Screens().activity;
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();

        assertEquals(5, adapter.getCount());
        int[] titles = {R.string.functions, R.string.integrals, R.string.equations, R.string.help, R.string.faq};
        for (int i = 0; i < titles.length; i++)
            assertEquals(activity.getString(titles[i]), adapter.getPageTitle(i));
        assertNotNull(activity.findViewById(R.id.editText1));
    }

    @Test
    public void faqTabShowsTheFaq() {
        Screens screens = new Screens();
        ViewGroup faq = (ViewGroup) screens.tab(4, FaqFragment.class);
        assertEquals(screens.activity.getString(R.string.faq_text), ((TextView) faq.getChildAt(0)).getText().toString());
    }
}
