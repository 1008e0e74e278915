/*
 * Help screen listing FAQ questions from FAQHelper, with a tab bar that filters them by type. Tab
 * 0 shows all questions; the other tabs take their labels and type ids from FAQHelper's type map,
 * and unused tabs are hidden. A tab click marks that tab and passes its id to the adapter's
 * filter, and tapping a question header toggles its answer. The left button closes the activity,
 * and the right one switches to the chat page.
 */
package com.renvanex.cs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.cs.FAQHelper;
import com.renvanex.cs.entity.FAQuestion;
import com.renvanex.ymnsdk.plugin.cs.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 帮助页
 */
public class FAQPage extends BasePage
{
    private ListView lvFaq;

    private FAQAdapter mAdapter;

    /**
     * Tab views indexed by position; index 0 is the show-all tab, and each tab's tag holds the
     * type id it filters by.
     */
    private CheckedTextView[] tabGroup;
    
    private SparseArray<String> faqTypes;
    
    @Override
    public String getTitle()
    {
        return "帮助";
    }

    @Override
    public String getRightButtonText()
    {
        return "在线客服";
    }

    public FAQPage(PageSupport support)
    {
        super(support, R.layout.bfcs_layout_faq);
        setId(PAGE_ID_FAQ);
        initViews(context);
    }

    private static final int INDEX_FILTER_ALL = 0;

    private void initViews(Context context)
    {
        LinearLayout faqTab = castViewById(R.id.llvFaqTab);
        // Sized from the tab bar's child count, while indices 0 to 4 are filled by id, so the bar
        // needs at least five children.
        tabGroup = new CheckedTextView[faqTab.getChildCount()];
        tabGroup[INDEX_FILTER_ALL] = castViewById(R.id.tabFaqAll);
        // Tag 0 equals INDEX_FILTER_ALL, so this tab clears the filter.
        tabGroup[INDEX_FILTER_ALL].setTag(0);
        tabGroup[1] = castViewById(R.id.tabFaq1);
        tabGroup[2] = castViewById(R.id.tabFaq2);
        tabGroup[3] = castViewById(R.id.tabFaq3);
        tabGroup[4] = castViewById(R.id.tabFaq4);
        // 做初始串设置
        FAQHelper.getInstance().loadFaqConfig();
        faqTypes = FAQHelper.getInstance().getFaqTypes();
        // Example: types {3:"A", 5:null, 7:"B"} skip the null, giving tab 1 "A" with tag 3 and tab
        // 2 "B" with tag 7; j stops at the array length, so extra types get no tab.
        int j = 1;
        for(int i=0;i<faqTypes.size();i++){
        	if(faqTypes.valueAt(i) == null){
        		continue;
        	}
        	if(j<tabGroup.length){
        		tabGroup[j].setText(faqTypes.valueAt(i));
        		tabGroup[j].setTag(faqTypes.keyAt(i));
        		j++;
        	}
        }
        // Tabs 1 and up still without a tag received no type and are hidden; tab 0 is never
        // hidden.
        for(int i=1;i<tabGroup.length;i++){
        	if(tabGroup[i].getTag() == null){
        		tabGroup[i].setVisibility(View.GONE);
        	}
        }
        for (CheckedTextView v : tabGroup)
        {
            v.setOnClickListener(this);
        }
        lvFaq = castViewById(R.id.lvFAQ);
        mAdapter = new FAQAdapter(context, FAQHelper.getInstance().getFaqList());
        lvFaq.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v)
    {
        CheckedTextView curCtv = (CheckedTextView) v;
        for (int i = 0; i < tabGroup.length; i++)
        {
            if (curCtv.equals(tabGroup[i]))
            {
                curCtv.setChecked(true);
                tabGroup[i].getPaint().setFakeBoldText(true);
                // The tag is turned back into an int type id for the filter; the same tab clicked
                // again just re-applies its filter.
                mAdapter.setFilter(Integer.parseInt(tabGroup[i].getTag().toString()));
            }
            else
            {
                tabGroup[i].setChecked(false);
                tabGroup[i].getPaint().setFakeBoldText(false);
            }
        }
    }

    @Override
    public void onLeftButtonClicked(View v)
    {
        super.onLeftButtonClicked(v);
        closeSelf();
    }

    @Override
    public void onRightButtonClicked(View v)
    {
        super.onRightButtonClicked(v);
        support.changeToPage(PAGE_ID_CS, true);
    }

    public static class ViewHolder{
        
        ImageView ivSelect;

        TextView tvTitle;

        TextView tvContent;
        
        ViewGroup layoutTipHead;
    }

    private class FAQAdapter extends BaseAdapter
    {
        
        List<FAQuestion> dataRef;

        /**
         * The visible subset of dataRef; every count, item and id lookup uses this list.
         */
        List<FAQuestion> dataFilter = new LinkedList<FAQuestion>();

        /**
         * Expansion state per question; a missing entry means collapsed, and the map is emptied on
         * each filter change.
         */
        HashMap<FAQuestion, Boolean> expands = new HashMap<FAQuestion, Boolean>();

        LayoutInflater inflater;

        public FAQAdapter(Context context, List<FAQuestion> data)
        {
            inflater = LayoutInflater.from(context);
            dataRef = data;
            dataFilter.addAll(data);
        }

        @Override
        public int getCount()
        {
            return dataFilter.size();
        }

        @Override
        public FAQuestion getItem(int position)
        {
            return dataFilter.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids come from the title's hash, so questions with equal titles share an id.
            return dataFilter.get(position).title.hashCode();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final FAQuestion item = dataFilter.get(position);

            ViewHolder holder = null;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.bfcs_view_faq_item, null);
                holder = new ViewHolder();
                holder.layoutTipHead = convertView.findViewById(R.id.rvFaqTitle);
                holder.tvTitle = convertView.findViewById(R.id.tvFaqTitle);
                holder.ivSelect = convertView.findViewById(R.id.ivArrow);
                holder.tvContent = convertView.findViewById(R.id.tvFaqContent);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reattached on every call because a recycled row may now show a different question.
            holder.layoutTipHead.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    if (isExpanded(item))
                    {
                        setExpanded(item, false);
                    }
                    else
                    {
                        setExpanded(item, true);
                    }
                }
            });
            holder.tvTitle.setText(item.title);
            // A null content field would throw here.
            holder.tvContent.setText(item.content.trim());
            // The arrow and answer visibility follow the stored state, so a recycled row never
            // keeps a previous item's expansion.
            if (isExpanded(item))
            {
                holder.ivSelect.setImageResource(R.drawable.bfcs_ic_arrow_faq_item_up);
                holder.tvContent.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.ivSelect.setImageResource(R.drawable.bfcs_ic_arrow_faq_item_down);
                holder.tvContent.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setFilter(int filter)
        {
            dataFilter.clear();
            expands.clear();
            // Filter 0 restores the full list; any other value keeps only questions whose typeId
            // matches it, which may leave the list empty.
            if (filter == INDEX_FILTER_ALL)
            {
                dataFilter.addAll(dataRef);
            }
            else
            {
                for (FAQuestion faQuestion : dataRef)
                {
                    if (faQuestion.typeId == filter)
                    {
                        dataFilter.add(faQuestion);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private boolean isExpanded(FAQuestion item)
        {
            return expands.get(item) != null && expands.get(item);
        }

        private void setExpanded(FAQuestion item, boolean expanded)
        {
            expands.put(item, expanded);
            notifyDataSetChanged();
        }
    }
}
