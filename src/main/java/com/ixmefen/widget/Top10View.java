/*
 * Shows a catalog's top entries as a list of tappable items, each with a thumbnail. Every call to
 * load clears the view, shows a centered loading layout and starts FetchTop10. If the fetch fails,
 * a retry button replaces everything and calls load again with the same arguments. If it succeeds,
 * the list layout is inflated and given an adapter that binds each item and fetches missing
 * thumbnails. Thumbnails are cached in the hosting activity's image array and tracked by a
 * per-list flag array, which both the adapter and the fetch callbacks share. The constructors read
 * the sizes that load uses from resources before any load.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.FetchThumbnail;
import com.ixmefen.api.FetchTop10;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.ThumbnailParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.EntryActivity;
import com.ixmefen.base.R;
import com.ixmefen.structure.EntryTrimmedInfo;
import com.ixmefen.utility.DataArray;
import com.ixmefen.utility.Dimension;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class Top10View extends RelativeLayout {
	public Top10View(Context context) {
		super(context);
		init();
	}

	public Top10View(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Top10View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor ends here, so the size fields are set before load can run. Item width and
	 * retry text size come from dimension resources, with the text size converted from pixels to
	 * sp. The thumbnail sizes are plain integer resources.
	 */
	private void init() {
		ITEM_WIDTH = (int) getResources().getDimension(R.dimen.top10_item_width);
		RETRY_BUTTON_TEXT_SIZE = Dimension.px2sp((int) getResources().getDimension(R.dimen.retry_button_text_size));
		ITEM_THUMBNAIL_WIDTH = getResources().getInteger(R.integer.top10_item_thumbnail_width);
		ITEM_THUMBNAIL_HEIGHT = getResources().getInteger(R.integer.top10_item_thumbnail_height);
	}

	/**
	 * The context must be an ActivityManager.Activity, since the receiver and adapter cast it. It
	 * must also be a CaptionActivity for item clicks. Each call discards every child view,
	 * including any earlier list or retry button. For catalogID 7 the cache key is the class name
	 * with "7" appended.
	 */
	public void load(final int catalogID, final boolean showCatalog) {
		removeAllViews();
		// Each catalog has its own image array, so two top lists in one activity keep apart.
		final String imageArrayKey = Top10View.class.getName() + catalogID;

		// set loading view
		View view = LayoutInflater.from(getContext()).inflate(R.layout.loading,
				null);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(view, lp);

		// Each outcome callback starts with removeAllViews, so whichever of them runs replaces the
		// loading view.
		TaskReceiverEx<Void, ArrayList<EntryTrimmedInfo>> receiver = new TaskReceiverEx<Void, ArrayList<EntryTrimmedInfo>>() {

			@Override
			public ActivityManager.Activity getActivity() {
				return (ActivityManager.Activity) getContext();
			}

			@Override
			protected void doOnFailed() {
				removeAllViews();

				Button button = new Button(getContext());
				button.setText(R.string.load_failed_retry);
				button.setTextSize(Dimension.px2sp((int) getResources().getDimension(R.dimen.retry_button_text_size)));
				button.setGravity(Gravity.CENTER);
				// The text colors come from an XML color selector. If parsing throws, the button
				// keeps its default text color, and the parser is closed either way.
				XmlResourceParser parser = getResources().getXml(R.drawable.button_text_color);
				try {
					button.setTextColor(ColorStateList.createFromXml(getResources(), parser));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				parser.close();
				button.setSingleLine();
				button.setBackgroundDrawable(BackgroundFactory
						.CreateButtonBkg(getContext(), null));
				// A retry runs load with the same catalog and flag, which removes this button and
				// shows the loading view again.
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						load(catalogID, showCatalog);
					}
				});
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(button, lp);
			}

			@Override
			protected void doOnSucceededNoThrow(
					final ArrayList<EntryTrimmedInfo> top10) {
				removeAllViews();
				// A new list may come in another order, so the thumbnails of an earlier one are dropped.
				((ActivityManager.Activity) getContext()).getImageArray(imageArrayKey).freeAll(false);

				// add view
				View view = LayoutInflater.from(getContext()).inflate(
						R.layout.top_10_list, null);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
				addView(view, lp);

				final ListLikeLinearLayout listView = (ListLikeLinearLayout) view
						.findViewById(R.id.top_10_list);
				// Passes the width read from resources in init.
				listView.setItemSize(ITEM_WIDTH);

				// One flag per position, set to true while a thumbnail fetch for that position is
				// in flight. The array is created again on every successful load, so a fresh list
				// starts with no fetches in flight. The adapter and the fetch callbacks below
				// share it.
				final boolean[] thumbnailLoadStates = new boolean[top10.size()];
				listView.setAdapter(new ListLikeLinearLayout.Adapter() {

					@Override
					public View getView(final int pos, View convertView,
							ListLikeLinearLayout parent) {

						Wrapper wrapper = null;
						// A new item view is built only when no recycled view is passed in. The
						// Wrapper kept in its tag holds the child views and the bound entry id, so
						// a recycled view skips the lookups. The click listener is attached once
						// per inflated view.
						if (convertView == null) {
							convertView = LayoutInflater.from(getContext())
									.inflate(R.layout.top_10_item, null);
							convertView.setBackgroundDrawable(BackgroundFactory
									.CreateButtonBkg(getContext(), null));
							convertView.setPadding(ITEM_PADDING, ITEM_PADDING, ITEM_PADDING, ITEM_PADDING_BOTTOM);

							// set wrapper
							wrapper = new Wrapper();
							wrapper.m_thumbnailImageView = (ImageView) convertView
									.findViewById(R.id.thumbnail);
							wrapper.m_catalogTextView = (TextView) convertView
									.findViewById(R.id.catalog_text);
							wrapper.m_nameTextView = (TextView) convertView
									.findViewById(R.id.name_text);
							convertView.setTag(wrapper);

							// listener on item view
							convertView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									CaptionActivity activity = (CaptionActivity) getContext();
									Intent intent = new Intent(
											activity,
											EntryActivity.class);

									// The wrapper is read from the tag at click time, so the
									// intent carries the entry that was bound last, not the one
									// bound when the listener was created.
									Wrapper wrapper = (Wrapper) v.getTag();
									intent.putExtra(
											"titleText",
											wrapper.m_nameTextView.getText());
									intent.putExtra(
											"backText",
											activity.getCaptionTitle());
									intent.putExtra(
											"entryID",
											wrapper.m_entryID);

									ActivityManager.getInstance()
											.toNextActivity(activity, intent);
								}
							});
						} else {
							wrapper = (Wrapper) convertView.getTag();
						}

						// fill data
						final EntryTrimmedInfo info = top10.get(pos);
						// The last element of m_catalogs is shown, so that list must not be empty
						// here. When showCatalog is false the catalog text is never set and keeps
						// the layout's own text.
						if (showCatalog)
							wrapper.m_catalogTextView.setText(info.m_catalogs
									.get(info.m_catalogs.size() - 1).m_name);
						wrapper.m_nameTextView.setText(info.m_cname);
						wrapper.m_entryID = info.m_id;

						// fetch image
						final ActivityManager.Activity activity = (ActivityManager.Activity) getContext();
						// The cache is looked up by class name and catalog, one array indexed by
						// position. A null entry means not fetched yet.
						final DataArray images = activity
								.getImageArray(imageArrayKey);
						Drawable drawable = (Drawable) images.get(pos);
						// With no cached drawable the default image is shown first, and a fetch is
						// started only if none is in flight for this position.
						if (null == drawable) {
							wrapper.m_thumbnailImageView
									.setImageResource(R.drawable.default_image);
							// For example, if position 3 is bound twice before its fetch returns,
							// the first bind sets the flag and fetches. The second sees true and
							// only shows the default image.
							if (!thumbnailLoadStates[pos]) {
								thumbnailLoadStates[pos] = true;
								ThumbnailParam param = new ThumbnailParam();
								param.m_thumbnailURI = info.m_thumbnailURI;
								param.m_width = ITEM_THUMBNAIL_WIDTH;
								param.m_height = ITEM_THUMBNAIL_HEIGHT;
								new FetchThumbnail().execute(
										new TaskReceiverEx<Void, Drawable>() {

											@Override
											public ActivityManager.Activity getActivity() {
												return activity;
											}

											// Stores the drawable in the cache at this position
											// and clears the flag. It then asks the list to rebind
											// the position, and that bind finds the drawable and
											// shows it.
											@Override
											protected void doOnSucceededNoThrow(
													Drawable returnResult) {
												super.doOnSucceededNoThrow(returnResult);
												thumbnailLoadStates[pos] = false;
												images.set(pos, returnResult);
												listView.updateAt(pos);
											};

											@Override
											protected void doOnFailed() {
												super.doOnFailed();
												thumbnailLoadStates[pos] = false;
											};

											@Override
											protected void doOnCanceled() {
												super.doOnCanceled();
												thumbnailLoadStates[pos] = false;
											}
										}
										, param
										);
							}
						} else
							wrapper.m_thumbnailImageView
									.setImageDrawable(drawable);

						return convertView;
					}

					@Override
					public int getCount() {
						return top10.size();
					}

					// Held in each item view's tag, linking it to its child views and to the id of
					// the entry it currently shows.
					class Wrapper {
						public ImageView m_thumbnailImageView;
						public TextView m_catalogTextView;
						public TextView m_nameTextView;
						public int m_entryID;
					}

				});
			}

			@Override
			protected String getClassName() {
				// These name strings are handed to TaskReceiverEx for this receiver and for the
				// element type of its list result.
				return "FetchTop10Receiver";
			}

			@Override
			protected String getResultClassName() {
				return EntryTrimmedInfo.class.getName();
			}

		};

		// Starts only after the loading view is in place, with the catalog id as the task
		// argument.
		FetchTop10 task = new FetchTop10();
		task.execute(receiver, catalogID);
	}

	/**
	 * Computed once from dips when the class loads. The bottom padding (8 dip) is larger than the
	 * other sides (5 dip).
	 */
	public static final int ITEM_PADDING = Dimension.dip2px(5);
	public static final int ITEM_PADDING_BOTTOM = Dimension.dip2px(8);
	/**
	 * Set per instance by init, and the thumbnail sizes are sent as the requested size of each
	 * fetched thumbnail.
	 */
	public int ITEM_WIDTH;
	public float RETRY_BUTTON_TEXT_SIZE;
	public int ITEM_THUMBNAIL_WIDTH;
	public int ITEM_THUMBNAIL_HEIGHT;
}
