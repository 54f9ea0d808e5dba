package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFiveTitledTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        PagerAdapter adapter = pager.getAdapter();

        assertEquals(5, adapter.getCount());
        int[] titles = {R.string.functions, R.string.integrals, R.string.equations, R.string.help, R.string.faq};
        for (int i = 0; i < titles.length; i++)
            assertEquals(activity.getString(titles[i]), adapter.getPageTitle(i));
        assertNotNull(activity.findViewById(R.id.editText1));
    }

    @Test
    public void faqTabShowsTheFaq() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(4);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        View view = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof FaqFragment) view = fragment.getView();
        TextView text = (TextView) ((ViewGroup) view).getChildAt(0);
        assertEquals(activity.getString(R.string.faq_text), text.getText().toString());
    }
}
