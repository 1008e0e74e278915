/*
 * Keeps a set of page views, keyed by view id, inside one container and switches which one is
 * shown. A switch hides every child of the container, shows the target, moves the old current id
 * into last and then notifies both the target page and the hosting context. The animated variant
 * does that instant switch first and then plays a slide-out on the old page and a slide-in on the
 * new one. The container's context must implement PageId, because the constructor casts it.
 */
package com.renvanex.cs.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.renvanex.ymnsdk.plugin.cs.R;

public class PageSupport {

    private Context context;
    private ViewGroup container;
    private SparseArray<BasePage> pages;
    private int current, last;

    /**
     * Set from the container's context; a context that is not a PageId fails here with a
     * ClassCastException.
     */
    private PageId listener;

    public PageSupport(ViewGroup container) {
        this.container = container;
        context = container.getContext();
        pages = new SparseArray<>();

        listener = (PageId) context;
    }

    /**
     * Pages are keyed by their view id, so a second page with the same id replaces the map entry
     * while both views stay in the container.
     */
    public void addPage(BasePage page) {
        pages.put(page.getId(), page);
        container.addView(page);
    }

    public BasePage getPage(int pageId) {
        return pages.get(pageId);
    }

    public int getCurrent() {
        return current;
    }

    public int getLast() {
        return last;
    }

    /**
     * Before any switch, current is 0, so this returns the page with id 0 or null.
     */
    public BasePage getCurrentPage() {
        return pages.get(current);
    }

    public BasePage getLastPage() {
        return pages.get(last);
    }

    public Context getContext() {
        return context;
    }

    public int getPageSize() {
        return pages.size();
    }

    /**
     * Always slides right; since a switch stores the old current in last, calling this twice
     * toggles between the same two pages.
     */
    public void changeToLast() {
        changeToPage(last, false);
    }

    /**
     * pageId must already have been added: an unknown id gives a null target, which visiblePage
     * dereferences.
     */
    public void changeToPage(int pageId) {
        BasePage target = getPage(pageId);
        invisiblePages();
        visiblePage(target);

        // last must be taken before current is overwritten, or both would end up holding pageId.
        last = current;
        current = pageId;

        target.onPageSelected(pageId);
        listener.onPageSelected(pageId);
    }

    public void changeToPage(int pageId, boolean left2right) {
        // The outgoing page is captured before the switch, since changeToPage(pageId) moves
        // current to the target.
        BasePage currentPage = getCurrentPage(), targetPage = getPage(pageId);
        changeToPage(pageId);

        if (left2right) {
            Animation outAni = AnimationUtils.loadAnimation(context, R.anim.activity_out_to_left);
            outAni.setAnimationListener(new SimpleAnimationListener(currentPage));
            currentPage.startAnimation(outAni);
            Animation inAni = AnimationUtils.loadAnimation(context, R.anim.activity_in_from_right);
            targetPage.startAnimation(inAni);
        } else {
            Animation outAni = AnimationUtils.loadAnimation(context, R.anim.activity_out_to_right);
            outAni.setAnimationListener(new SimpleAnimationListener(currentPage));
            currentPage.startAnimation(outAni);
            Animation inAni = AnimationUtils.loadAnimation(context, R.anim.activity_in_from_left);
            targetPage.startAnimation(inAni);
        }
    }

    private void visiblePage(BasePage page) {
        page.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every child of the container, including views not added through addPage.
     */
    public void invisiblePages() {
        int len = container.getChildCount();
        for (int i = 0; i < len; i++) {
            container.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Marks a page INVISIBLE once its outgoing animation ends.
     */
    class SimpleAnimationListener implements Animation.AnimationListener {

        private BasePage page;

        public SimpleAnimationListener(BasePage basePage) {
            page = basePage;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            page.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
