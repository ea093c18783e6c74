/*
 * Supplies ViewPager2 with one fragment per EquipmentSetItem, passing the item's URL to it. An
 * image item gets an image fragment and a video item gets a video fragment, checked in that order;
 * any other item is shown in a web view. The list is held by reference, so the page count follows
 * its current size.
 */
package com.peldero.gxmtv;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.peldero.gxmtv.model.EquipmentSetItem;

import java.util.List;

public class DisplayPagerAdapter extends FragmentStateAdapter {
    private final List<EquipmentSetItem> items;

    public DisplayPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List<EquipmentSetItem> items) {
        super(fragmentManager, lifecycle);
        this.items = items;
    }

    @Override
    public Fragment createFragment(int position) {
        EquipmentSetItem item = items.get(position);
        String url = item.getUrl();
        if (item.isImage()) {
            return ImageDisplayFragment.newInstance(url);
        }
        if (item.isVideo()) {
            return VideoDisplayFragment.newInstance(url);
        }
        return WebViewFragment.newInstance(url);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
