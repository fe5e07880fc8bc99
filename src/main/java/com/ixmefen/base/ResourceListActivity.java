/*
 * Shows a resource list inside a vertical over-view, lets the user reorder it by update time, hits
 * or rating, and refine it through a separate filter screen. onCreate builds the list view,
 * inserts it into the layout, reads the SearchParam from the saved state or the intent extras, and
 * wires up the filter button and the order radio group. The first load happens through a click on
 * the matching order button, or directly from the param when it names no order. The filter
 * screen's result replaces the list's parameters, and the search hooks hide the order/filter panel
 * and pin the over-view head while searching.
 */
package com.ixmefen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixmefen.api.SearchParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.widget.OverView;
import com.ixmefen.widget.ResourceListView;
import com.ixmefen.widget.VerticalOverView;

import java.util.ArrayList;

/**
 * 资源列表Activity
 */
public class ResourceListActivity extends SearchableActivity {

	/**
	 * Bundle and intent-extra key for the serialized SearchParam, used by both onCreate and
	 * onSaveInstanceState.
	 */
	public static final String PARAM_SEARCH_PARAM = "searchParam";

	private ResourceListView m_resourceListView;

	@Override
	public void enterSearch() {
		// The panel is hidden and its parent remeasured with unspecified sizes before the
		// over-view head is shown.
		View filter = findViewById(R.id.order_filter_panel);
		if (filter != null) {
			filter.setVisibility(View.GONE);
			View parent = (View) filter.getParent();
			if (parent != null) {
				parent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			}
		}
		// A ClassCastException, raised when over_view is not an OverView, is swallowed so that
		// super.enterSearch() still runs.
		try {
			OverView overView = (OverView) findViewById(R.id.over_view);
			if (overView != null) {
				overView.showHead();
				overView.setMustNoInterrupt(true);
			}
		} catch (ClassCastException e) {

		}
		super.enterSearch();

	}

	@Override
	public void finishEnterSearch() {
		try {
			OverView overView = (OverView) findViewById(R.id.over_view);
			if (overView != null) {
				// Uses showHeadImmediately in place of showHead, and keeps the no-interrupt flag
				// set while search stays open.
				overView.showHeadImmediately();
				overView.setMustNoInterrupt(true);
			}
		} catch (ClassCastException e) {

		}
		super.finishEnterSearch();
	}

	@Override
	public void exitSearch() {
		// Reverses enterSearch in the opposite order: the superclass exits first, then the panel
		// is shown again and the no-interrupt flag is cleared.
		super.exitSearch();
		View filter = findViewById(R.id.order_filter_panel);
		if (filter != null) {
			filter.setVisibility(View.VISIBLE);
		}
		try {
			OverView overView = (OverView) findViewById(R.id.over_view);
			if (overView != null) {
				overView.endShow();
				overView.setMustNoInterrupt(false);
			}
		} catch (ClassCastException e) {

		}
	}

	@Override
	public int getLayoutResourceID() {
		return R.layout.resource_list_page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The anonymous subclass only supplies the list's layout resource.
		m_resourceListView = new ResourceListView(this) {
			@Override
			public int getResourceListViewLayoutResourceID() {
				return R.layout.navigation_resource_list;
			}
		};
		// 将m_resourceListView添加到VerticalOverView中
		try {
			ViewGroup content = (ViewGroup) getRootView();
			if (content != null) {
				VerticalOverView overView = (VerticalOverView) content.findViewById(R.id.over_view);
				// Child 1 of the over-view is used as the list's container, and the list is
				// inserted at index 0 to fill it; a ClassCastException from any cast leaves the
				// list unattached.
				ViewGroup container = (ViewGroup) overView.getChildAt(1);
				container.addView(m_resourceListView, 0, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		} catch (ClassCastException e) {

		}
		// Saved state takes precedence; on first start, the launching intent's extras supply the
		// same keys.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		try {
			if (savedInstanceState != null) {
				final SearchParam searchParam = (SearchParam) savedInstanceState.getSerializable(PARAM_SEARCH_PARAM);
				// Only forwarded to the filter screen; this activity never reads its contents.
				final ArrayList filterDisable = (ArrayList) savedInstanceState.getSerializable("filterDisable");
				// 点击过滤按钮
				Button buttonClick = (Button) findViewById(R.id.filter);
				buttonClick.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The filter screen receives the list's current parameters rather than the
						// initial ones; its result comes back in onActivityResult.
						Intent intent = new Intent(ResourceListActivity.this, FilterHomeActivity.class);
						intent.putExtra("backText", getCaptionTitle());
						intent.putExtra("titleText", getResources().getString(R.string.filter));
						intent.putExtra("filterSearchNavigationParam", m_resourceListView.getSearchParam());
						intent.putExtra("filterDisableParam", filterDisable);
						ActivityManager.getInstance().toNextActivityForResult(ResourceListActivity.this, intent, SHOW_FILTER_NAVIGATION_ACTIVITY);
					}
				});
				// 监听排序
				RadioGroup order = (RadioGroup) findViewById(R.id.order);
				if (order != null) {
					// 最热录是默认的排序方案. Only when the param names no order: a named order is
					// clicked below, and a click on an already checked button would load nothing.
					if (searchParam.m_orderBy == SearchParam.OrderBy.NONE
							&& (searchParam.m_keyword == null || searchParam.m_keyword.length() == 0)) {
						RadioButton defaultButton = (RadioButton) order.findViewById(R.id.order_by_hits);
						defaultButton.setChecked(true);
					}
					order.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// An unknown id leaves orderBy as NONE and orderString as null.
							SearchParam.OrderBy orderBy = SearchParam.OrderBy.NONE;
							String orderString = null;
							switch (checkedId) {
							case R.id.order_by_update_time:
								orderBy = SearchParam.OrderBy.UPDATE_TIME;
								orderString = "@updateTime";
								break;
							case R.id.order_by_hits:
								orderBy = SearchParam.OrderBy.HITS;
								orderString = "@hits";
								break;
							case R.id.order_by_rating:
								orderBy = SearchParam.OrderBy.RATING;
								orderString = "@rating";
								break;
							default:
								break;
							}
							try {
								// Each order change starts from a copy of the list's current
								// parameters (the initial ones before the first load), with the page
								// reset to 1.
								SearchParam current = m_resourceListView.getSearchParam();
								SearchParam sp = (SearchParam) (current != null ? current : searchParam).clone();
								// 缓存键中 '@' 之后的部分为排序键值，替换为新的排序
								if (sp.m_cacheKey != null && sp.m_cacheKey.length() > 0) {
									// E.g. key "news@hits" with rating checked becomes
									// "news@rating", and "news" with no '@' also becomes
									// "news@rating".
									int index = sp.m_cacheKey.indexOf('@');
									if (-1 != index) {
										sp.m_cacheKey = sp.m_cacheKey.substring(0, index);
									}
									sp.m_cacheKey += orderString;
								}
								sp.m_orderBy = orderBy;
								sp.m_page = 1;
								m_resourceListView.load(sp);
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
					});
				}
				// 排序条件
				switch (searchParam.m_orderBy) {
				// performClick checks the button and fires the listener above, which performs the
				// first load; NONE has no button, so the param is loaded as given.
				case UPDATE_TIME:
					findViewById(R.id.order_by_update_time).performClick();
					break;
				case HITS:
					findViewById(R.id.order_by_hits).performClick();
					break;
				case RATING:
					findViewById(R.id.order_by_rating).performClick();
					break;
				case NONE:
					m_resourceListView.load(searchParam);
					break;
				default:
					break;
				}
			}
		} catch (ClassCastException e) {

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SHOW_FILTER_NAVIGATION_ACTIVITY:
			if (resultCode == RESULT_OK) {
				// The filter screen returns a complete SearchParam under "filter_search", which
				// replaces the list's parameters and reloads the list.
				SearchParam searchParam = (SearchParam) data.getSerializableExtra("filter_search");
				m_resourceListView.load(searchParam);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// The copy is saved with page 1, so a recreated page reloads from the first page. The
			// filterDisable list is saved too, so the filter screen still gets it after recreation.
			SearchParam sp = (SearchParam) m_resourceListView.getSearchParam().clone();
			sp.m_page = 1;
			outState.putSerializable(PARAM_SEARCH_PARAM, sp);
			outState.putSerializable("filterDisable", getIntent().getSerializableExtra("filterDisable"));
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
}
