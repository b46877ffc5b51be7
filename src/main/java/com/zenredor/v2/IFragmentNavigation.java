/*
 * Contract for showing a fragment under a tag with a navigation title.
 */
package com.zenredor.v2;

import androidx.fragment.app.Fragment;

public interface IFragmentNavigation {
    void navigateToFragment(Fragment fragment, String tag, String navTitle);
}
