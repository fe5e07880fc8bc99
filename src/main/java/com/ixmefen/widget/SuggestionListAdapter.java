/*
 * Shows a list of string pairs as rows whose title button carries the pair's first string.
 * UpdataData swaps in the backing list, turning null into an empty one, and refreshes. getView
 * reuses a recycled row when it can; otherwise it inflates suggestion_item, styles the button and
 * tags the row with an ItemWrapper so later binds skip the view lookups. Every row button shares
 * the one click listener given at construction.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.base.R;
import com.ixmefen.utility.Dimension;

import java.util.ArrayList;

public class SuggestionListAdapter extends BaseAdapter {
	
	private Context context_ = null;
	/**
	 * Size captured at the last UpdataData call; changes made to the list after that are not
	 * counted until it is called again.
	 */
	private int itemCount_ = 0;
	private ArrayList<Pair<String, String>> arrayList_ = null;
	private OnClickListener itemBtnOnClickListener_ = null;
	
	public SuggestionListAdapter(Context context, OnClickListener listener) {
		context_ = context;
		itemBtnOnClickListener_ = listener;
	}

	public void UpdataData(final ArrayList<Pair<String, String>> arrayList) {
		if (arrayList == null) {
			arrayList_ = new ArrayList<Pair<String, String>>();
			itemCount_ = 0;
		} else {
			// Kept by reference, so the caller's list backs the rows.
			arrayList_ = arrayList;
			itemCount_ = arrayList_.size();
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return itemCount_;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View		 view = null;
		ItemWrapper wrapper = null;

		try {
			// A null convertView, or one that is not a RelativeLayout, leads to a freshly inflated
			// row.
			view = (RelativeLayout)convertView;
		} catch (ClassCastException e) {}
		
		if (null == view) {
			view = LayoutInflater.from(context_).inflate(R.layout.suggestion_item, null);
			
			Button btn = (Button)view.findViewById(R.id.title);
			btn.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(context_, null));
			btn.setPadding(Dimension.dip2px(10),Dimension.dip2px(10),Dimension.dip2px(10),Dimension.dip2px(10));
			btn.setOnClickListener(itemBtnOnClickListener_);
			
			// Any failure reading the colour state list is swallowed and leaves the button's
			// default text colour.
			try {
				XmlResourceParser xrp = context_.getResources().getXml(R.drawable.button_text_color);
				btn.setTextColor(ColorStateList.createFromXml(context_.getResources(),xrp));
				xrp.close();
			} catch (Exception e) {}
			
			wrapper = new ItemWrapper(view);
			view.setTag(wrapper);
		} else {
			wrapper = (ItemWrapper)view.getTag();
		}
		
		wrapper.setTitleText(arrayList_.get(position).first);

		return view;
	}

	class ItemWrapper {
		private Button titleBtn_ = null;
		private TextView numTextView_ = null;
		
		public ItemWrapper(View base) {
			titleBtn_ = (Button)base.findViewById(R.id.title);
			numTextView_ = (TextView)base.findViewById(R.id.num);
		}
		
		public final void setTitleText(CharSequence title) {
			titleBtn_.setText(title);
		}
		
		/**
		 * Sets the count text with the result label appended and measures it unconstrained. The
		 * title button's right padding then becomes that width plus 12 dp, leaving room on the
		 * right for the count.
		 */
		public final void setNumText(CharSequence num) {
			numTextView_.setText(num + " " + numTextView_.getResources().getString(R.string.result));
			numTextView_.measure(0, 0);
			titleBtn_.setPadding(titleBtn_.getPaddingLeft(), titleBtn_.getPaddingTop(), numTextView_.getMeasuredWidth()+Dimension.dip2px(12), titleBtn_.getPaddingBottom());
		}
	}
	
}
