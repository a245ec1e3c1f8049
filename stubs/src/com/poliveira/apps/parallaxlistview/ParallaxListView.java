// Stand-in for the poliveira ParallaxListView, written from its one caller, FragmentTrackInGroup.
package com.poliveira.apps.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView with a header view that scrolls away at half the speed of the list.
 */
public class ParallaxListView extends ListView {

    private View parallaxView;

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the view as the list's header, in place of any view set before. */
    public void setParallaxView(View view) {
        if (parallaxView != null) {
            removeHeaderView(parallaxView);
        }
        parallaxView = view;
        addHeaderView(view);
    }

    /**
     * The list reports its scrolling here. While the header is on screen its content is held back
     * by half of the distance the header has moved up.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxView != null && parallaxView.getParent() == this) {
            parallaxView.scrollTo(0, parallaxView.getTop() / 2);
        }
    }
}
