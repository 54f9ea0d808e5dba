/*
 * Supplies the main pager's five pages: each index maps to a fragment built once in the
 * constructor and to a localized title from getPageTitle, so the list order and the switch cases
 * must stay in step.
 */
package com.syronex.syronex_eclair;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The main pager adapter responsible with the display of the application fragments. */
class MainPagerAdapter
extends FragmentPagerAdapter
{
    ArrayList<Fragment> fragments;
    MainPagerAdapter(FragmentManager fm)
    {
        super(fm);
        // Fragments are created once here and reused; their order must match the titles in getPageTitle.
        fragments = new ArrayList<Fragment>();
        fragments.add(new FunctionFragment());
        fragments.add(new IntegralFragment());
        fragments.add(new EquationFragment());
        fragments.add(new HelpFragment());
        fragments.add(new FaqFragment());
    }

    @Override
    public Fragment getItem(int position)
    {
        // An index past the end of the list returns the first fragment instead of throwing.
        return (position < fragments.size()) ? fragments.get(position) : fragments.get(0);
    }

    @Override
    public int getCount()
    {
        // Fixed at five to match the fragments added in the constructor, so adding a page means
        // changing this count, the list and the titles together.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch(position)
        {
            case 0:
                return AppHelper.getString2(R.string.functions);
            case 1:
                return AppHelper.getString2(R.string.integrals);
            case 2:
                return AppHelper.getString2(R.string.equations);
            case 3:
                return AppHelper.getString2(R.string.help);
            case 4:
                return AppHelper.getString2(R.string.faq);
            default:
                // Indexes outside 0 to 4 have no title.
                return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
    }
}
