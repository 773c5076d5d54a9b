/*
 * Pager adapter for two tabs titled from mTitles, so the page count follows that array's length.
 */
package com.velnenix.gxq.eid.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velnenix.gxq.eid.Fragement.CardFragment;
import com.velnenix.gxq.eid.Fragement.MyFragment;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private String[] mTitles = new String[]{"首页","我的"};

    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 gets a new MyFragment; every other position, including 0, gets a new
        // CardFragment.
        if(position==1){
            return new MyFragment();
        }else{
            return new CardFragment();
        }

    }
}
