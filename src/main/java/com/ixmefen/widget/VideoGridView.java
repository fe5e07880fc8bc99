/*
 * Shows the videos of one entry as a stack of items separated by one-pixel lines. load shows a
 * loading layout and starts FetchVideos, and a failure swaps in a retry button that calls load
 * again. On success one item is added per video, and the first and last items get rounded
 * backgrounds and rounded left corners on their thumbnails. Each thumbnail is fetched on its own
 * and gets the same corner treatment when it arrives, using the item count kept in m_totalLen.
 * Tapping an item opens the video's URI in WebBrowserActivity and marks the video as played,
 * saving that through SavePlayedVideoURI.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.FetchThumbnail;
import com.ixmefen.api.FetchVideos;
import com.ixmefen.api.SavePlayedVideoURI;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.ThumbnailParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.WebBrowserActivity;
import com.ixmefen.structure.VideoInfo;
import com.ixmefen.structure.VideoSetInfo;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.RoundCorner;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class VideoGridView extends RelativeLayout {
	public VideoGridView(Context context) {
		super(context);
		init();
	}

	public VideoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Width and height come from one integer resource, so every thumbnail is requested square.
	 */
	private void init() {
		VIDEO_GRID_THUMBNAIL_HEIGHT = VIDEO_GRID_THUMBNAIL_WIDTH = getResources()
				.getInteger(R.integer.video_grid_thumbnail_size);
	}

	public void load(final int entryID) {
		removeAllViews();

		// set loading view
		View view = LayoutInflater.from(getContext()).inflate(R.layout.loading,
				null);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(view, lp);

		TaskReceiverEx<Void, VideoSetInfo> videoReceiver = new TaskReceiverEx<Void, VideoSetInfo>() {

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
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						load(entryID);
					}
				});
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(button, lp);
			}

			@Override
			protected void doOnSucceededNoThrow(VideoSetInfo videoInfo) {
				removeAllViews();

				// add view
				View view = LayoutInflater.from(getContext()).inflate(
						R.layout.video_grid, null);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				addView(view, lp);

				ViewGroup panel = (ViewGroup) view
						.findViewById(R.id.video_grid_panel);

				// The count is stored before the loop because the thumbnail callbacks read it
				// later to pick corners. m_elements must hold at least m_total entries.
				m_totalLen = videoInfo.m_total;

				for (int i = 0; i < m_totalLen; i++) {
					View itemView = LayoutInflater.from(getContext()).inflate(
							R.layout.video_grid_item, null);
					ImageView thumbnailImageView = (ImageView) itemView
							.findViewById(R.id.image);
					// With 3 videos, item 0 gets top radii and a rounded top-left thumbnail. Item
					// 1 gets a separator before it and plain corners. Item 2 gets a separator,
					// bottom radii and a rounded bottom-left thumbnail. A single video gets all
					// radii and both corners rounded.
					if (1 == m_totalLen) {
						itemView.setBackgroundDrawable(BackgroundFactory
								.CreateButtonBkg(getContext(), EntryView.ALL_RADII));
						thumbnailImageView
								.setImageBitmap(DrawableToBitmap(getResources()
										.getDrawable(
												R.drawable.default_image_square),
										true, true));
					} else if (i == 0) {
						itemView.setBackgroundDrawable(BackgroundFactory
								.CreateButtonBkg(getContext(), EntryView.TOP_RADII));
						thumbnailImageView
								.setImageBitmap(DrawableToBitmap(getResources()
										.getDrawable(
												R.drawable.default_image_square),
										true, false));

					} else {
						panel.addView(createSplitorView());
						if (m_totalLen - 1 == i) {
							itemView.setBackgroundDrawable(BackgroundFactory
									.CreateButtonBkg(getContext(), EntryView.BOTTOM_RADII));
							thumbnailImageView
									.setImageBitmap(DrawableToBitmap(
											getResources()
													.getDrawable(
															R.drawable.default_image_square),
											false, true));
						} else {
							itemView.setBackgroundDrawable(BackgroundFactory
									.CreateButtonBkg(getContext(), null));
							thumbnailImageView
									.setImageResource(R.drawable.default_image_square);
						}
					}
					final TextView videoName = (TextView) itemView
							.findViewById(R.id.title);
					VideoInfo info = videoInfo.m_elements.get(i);
					// Already played videos are shown grey, and unplayed ones keep the layout's
					// color.
					if(info.m_played)
						videoName.setTextColor(getResources().getColor(R.color.gray_dark));
					videoName.setText(info.m_name);
					videoName.setMaxLines(2);

					// The VideoInfo in the tag is what item_listener reads and marks as played.
					itemView.setTag(info);
					itemView.setOnClickListener(item_listener);

					ThumbnailParam param = new ThumbnailParam();
					param.m_thumbnailURI = info.m_thumbnailURI;
					param.m_width = VIDEO_GRID_THUMBNAIL_WIDTH;
					param.m_height = VIDEO_GRID_THUMBNAIL_HEIGHT;
					loadThumbnail(i, thumbnailImageView, param);

					panel.addView(itemView);
				}
			}
		};
		FetchVideos task = new FetchVideos();
		task.execute(videoReceiver, entryID);
	}

	/**
	 * If the context is not a CaptionActivity, the cast throws and no page opens, but the video is
	 * still marked as played below.
	 */
	private View.OnClickListener item_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			VideoInfo tag = (VideoInfo) v.getTag();
			final String uri = tag.m_uri;
			try {
				CaptionActivity activity = (CaptionActivity) getContext();
				Intent intent = new Intent(
						activity,
						WebBrowserActivity.class);
				intent.putExtra("backText",
						activity.getCaptionTitle());
				intent.putExtra("titleText",
						((TextView) v.findViewById(R.id.title)).getText()
								.toString());
				intent.putExtra(PARAM_URL_TEXT, uri);
				ActivityManager.getInstance().toNextActivity(activity, intent);
			} catch (ClassCastException e) {
			}
			// Only the first click greys the title and runs the save task. Setting m_played on the
			// shared VideoInfo makes later clicks skip this block.
			if(!tag.m_played) {
				((TextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.gray_dark));
				tag.m_played = true;
				final ActivityManager.Activity activity = (ActivityManager.Activity) v.getContext();
				new SavePlayedVideoURI().execute(new TaskReceiverEx<Void, Boolean>() {
					@Override
					public ActivityManager.Activity getActivity() {
						return activity;
					}
				}, uri);
			}
		}
	};

	/**
	 * Replaces the default image when the fetch succeeds, using the same index-to-corner choice as
	 * load so both images are rounded alike. Failure and cancel do nothing, leaving the default
	 * image.
	 */
	private void loadThumbnail(final int index,
			final ImageView thumbnailImageView, ThumbnailParam param) {
		TaskReceiverEx<Void, Drawable> thumbnailReceiver = new TaskReceiverEx<Void, Drawable>() {

			@Override
			public ActivityManager.Activity getActivity() {
				return (ActivityManager.Activity) getContext();
			}

			@Override
			protected void doOnFailed() {

			}

			@Override
			protected void doOnCanceled() {

			}

			@Override
			protected void doOnSucceededNoThrow(Drawable returnResult) {
				if (1 == m_totalLen) {
					Bitmap bitmap = DrawableToBitmap(returnResult, true, true);
					thumbnailImageView.setImageBitmap(bitmap);
				} else if (index == 0) {
					Bitmap bitmap = DrawableToBitmap(returnResult, true, false);
					thumbnailImageView.setImageBitmap(bitmap);
				} else if (m_totalLen - 1 == index) {
					Bitmap bitmap = DrawableToBitmap(returnResult, false, true);
					thumbnailImageView.setImageBitmap(bitmap);
				} else {
					thumbnailImageView.setImageDrawable(returnResult);
				}

			}
		};

		FetchThumbnail thumbnailTask = new FetchThumbnail();
		thumbnailTask.execute(thumbnailReceiver, param);
	}

	/**
	 * A full-width line one pixel tall in the splitor color, placed before every item except the
	 * first.
	 */
	private View createSplitorView() {
		View view = new View(getContext());
		view.setBackgroundColor(getResources().getColor(R.color.splitor));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		view.setLayoutParams(lp);

		return view;
	}

	private Bitmap DrawableToBitmap(Drawable drawable,
			boolean roundTopLeft, boolean roundBottomLeft) { // the 8 corner values are the X and Y radii of the top-left, top-right, bottom-right and bottom-left corners
		// The drawable must be a BitmapDrawable. The radius is the bitmap width divided by the
		// image_radian integer, so a width of 120 and a value of 10 give 12. Only the left corners
		// can be rounded.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int radian = getResources().getInteger(R.integer.image_radian);
		float cornerRadius = (float) bitmap.getWidth() / radian;
		float topLeftRadius = roundTopLeft ? cornerRadius : 0;
		float bottomLeftRadius = roundBottomLeft ? cornerRadius : 0;
		float[] corner = new float[] { topLeftRadius, topLeftRadius, 0.0f,
				0.0f, 0.0f, 0.0f, bottomLeftRadius, bottomLeftRadius };
		return RoundCorner.getRoundedCornerBitmap(bitmap, corner, -1, -1);
	}

	/**
	 * Intent extra key under which the video URI is passed to WebBrowserActivity.
	 */
	public static final String PARAM_URL_TEXT = "urlText";
	public int VIDEO_GRID_THUMBNAIL_WIDTH;
	public int VIDEO_GRID_THUMBNAIL_HEIGHT;
	/**
	 * Set on each successful load and read by every thumbnail callback, so it holds the count of
	 * the most recent list.
	 */
	private int m_totalLen = 0;

}
