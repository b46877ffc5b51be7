package com.zenredor.menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenredor.fragments.BaseFragmentNew;

import java.util.ArrayList;
import java.util.List;

/**
 * this is a application internal menu pager adapter implementation
 */
class MenuPagerAdapterNew extends FragmentStatePagerAdapter {
    /**
     * Kept alongside the base class's own reference to the manager.
     */
    private final FragmentManager fragmentManager;
    /**
     * fragments and searchToolbarVisibilityList are parallel lists that are only kept aligned
     * through addItem, so index i refers to the same page in both.
     */
    private List<BaseFragmentNew> fragments = new ArrayList<>();
    private List<Boolean> searchToolbarVisibilityList = new ArrayList<>();

    private MenuAdapterType type;
    private boolean hasChat;

    /**
     * creates an adapter with chat enabled
     *
     * @param fm the fragment manager
     */
    public MenuPagerAdapterNew(FragmentManager fm, MenuAdapterType type) {
        this(fm, type, true);
    }

    public MenuPagerAdapterNew(FragmentManager fm, MenuAdapterType type, boolean hasChat) {
        super(fm);
        this.type = type;
        this.hasChat = hasChat;
        this.fragmentManager = fm;
    }

    public MenuAdapterType getType() {
        return type;
    }

    public boolean isHasChat() {
        return hasChat;
    }

    /**
     * overwritten getItem method
     *
     * @param position the position
     * @return the fragment being at the specified position
     */
    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than creating a new one; a position out of range
        // throws.
        return fragments.get(position);
    }

    /**
     * overwritten getCount method
     *
     * @return the number of fragments in this adapter
     */
    @Override
    public int getCount() {
        return fragments.size();
    }

    public void addItem(BaseFragmentNew fragment, boolean hasToolbar) {
        fragments.add(fragment);
        searchToolbarVisibilityList.add(hasToolbar);
    }

    public boolean getShouldShowToolbar(int pos) {
        // Positions beyond the list default to no toolbar instead of throwing.
        if (searchToolbarVisibilityList.size() > pos) {
            return searchToolbarVisibilityList.get(pos);
        }

        return false;
    }
}
