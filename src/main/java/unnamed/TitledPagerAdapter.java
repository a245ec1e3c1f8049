package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.obtetec.music.theme.abtractclass.fragment.TabFragmentAdapter;

import java.util.ArrayList;

/**
 * Titles line up with fragments by index. The list is kept by reference, so later edits show in
 * the tabs.
 */
public class TitledPagerAdapter extends TabFragmentAdapter {
    //titles of the tabs
    private ArrayList<String> titles;

    //constructor of the TitledPagerAdapter class
    public TitledPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        //calls the parent constructor to send the list of fragments and the fragemt manager to it
        super(fragmentManager, fragments);
        //stores the tab titles
        this.titles = titles;
    }

    //assigning a specific title string to the right fragment
    @Override
    public CharSequence getPageTitle(int position) {
        // A missing or out-of-range title falls back to the parent's title.
        if (titles != null && titles.size() > 0 && (position < titles.size()) && position >= 0) {
            return titles.get(position);
        }
       return super.getPageTitle(position);
    }
}
