/*
 * Contract for an indicator bound to a ViewPager that receives its page changes, can select an
 * item and can refresh when the pages change.
 */
package com.melletia.toppy.help.pageindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setCurrentItem(int item);

    void notifyDataSetChanged();

}
