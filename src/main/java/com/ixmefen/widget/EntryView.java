/*
 * Shows one entry as a screen of sections, fetched in the background behind a loading indicator.
 * When the fetch succeeds, the view builds a details row, then play, videos, images and content
 * rows when the entry has them, then a comments block and a collect panel. Most rows open another
 * activity when tapped. All of this runs through one TaskReceiverEx created in load: its helper
 * methods inflate and style each section and start separate thumbnail and avatar fetches, and on
 * failure a retry button calls load again. The comments block registers a User listener that
 * inserts newly posted comments inline until three are shown. A comment-on tap made while the user
 * is not active is kept in m_peddingClickView and replayed by onActivityChanged.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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

import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.FetchAvatar;
import com.ixmefen.api.FetchEntry;
import com.ixmefen.api.FetchThumbnail;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.ThumbnailParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.CommentActivity;
import com.ixmefen.base.CommentListActivity;
import com.ixmefen.base.ContentActivity;
import com.ixmefen.base.DetailsActivity;
import com.ixmefen.base.ImagesActivity;
import com.ixmefen.base.PlayActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.VideoGridActivity;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.structure.EntryInfo;
import com.ixmefen.structure.EntryTrimmedInfo;
import com.ixmefen.structure.ImageInfo;
import com.ixmefen.structure.MemberTrimmedInfo;
import com.ixmefen.structure.VideoInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;
import com.ixmefen.utility.IOCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements User.OnActivityListener so that onActivityChanged can replay a deferred comment-on
 * tap once the user becomes active.
 */
public class EntryView extends RelativeLayout implements User.OnActivityListener
{
	/**
	 * Each constructor casts the context to ActivityManager.Activity, so any other context type
	 * throws ClassCastException here. It then registers this view with both the User singleton and
	 * that activity, and runs init, which fills the sizes that load depends on.
	 */
	public EntryView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		ActivityManager.Activity activity = (ActivityManager.Activity)context;
		User.getInstance().addActivityListener(this);
		activity.attachUserActivityListener(this);
		init();
	}
	
    /**
     * Same registration and init as the three-argument constructor.
     */
    public EntryView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	ActivityManager.Activity activity = (ActivityManager.Activity)context;
    	User.getInstance().addActivityListener(this);
		activity.attachUserActivityListener(this);
    	init();
    }

    /**
     * Same registration and init as the three-argument constructor.
     */
    public EntryView(Context context)
    {
    	super(context);
    	ActivityManager.Activity activity = (ActivityManager.Activity)context;
    	User.getInstance().addActivityListener(this);
		activity.attachUserActivityListener(this);
    	init();
    } 
    
    private void init()
    {
    	// Every constructor calls init before load can run, which matters because the section
    	// builders read these fields. Text sizes go through Dimension.px2sp because
    	// TextView.setTextSize takes scaled pixels by default. Play and image/video thumbnails are
    	// square, so their height copies their width.
    	DETAILS_ENTRY_HEIGHT = (int)(getResources().getDimension(R.dimen.details_entry_height));
    	STAR_SIZE = (int)getResources().getDimension(R.dimen.entry_star_size);
    	RATING_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.entry_rating_text_size));
    	DETAILS_THUMBNAIL_WIDTH = getResources().getInteger(R.integer.details_thumbnail_width);
    	DETAILS_THUMBNAIL_HEIGHT = getResources().getInteger(R.integer.details_thumbnail_height);
    	PLAY_THUMBNAIL_WIDTH = getResources().getInteger(R.integer.play_thumbnail_size);
    	PLAY_THUMBNAIL_HEIGHT = PLAY_THUMBNAIL_WIDTH;
    	IMAGE_VIDEO_THUMBNAIL_WIDTH = getResources().getInteger(R.integer.image_video_thumbnail_size);
    	IMAGE_VIDEO_THUMBNAIL_HEIGHT = IMAGE_VIDEO_THUMBNAIL_WIDTH;
    	RETRY_BUTTON_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.retry_button_text_size));
    }
        
    /**
     * Replaces any current content with a centered loading view, then starts FetchEntry with a
     * receiver whose callbacks swap that view for the built entry or for a retry button. Calling
     * load again, as the retry button does, starts over from an empty layout. The entryID
     * parameter is captured by the play, videos and retry handlers.
     */
    public void load(final int entryID)
    {
    	removeAllViews();
    	
    	// add loading view
    	{
    		View view = LayoutInflater.from(getContext()).inflate(R.layout.loading, null);
    		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
    			LayoutParams.WRAP_CONTENT);
    		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    		addView(view, layoutParams); 
    	}
    	
    	// load entry
		TaskReceiverEx<Void, EntryInfo> receiver = new TaskReceiverEx<Void, EntryInfo>()
		{
			// load thumbnail
			private void loadThumbnail(final ImageView thumbnailView, ThumbnailParam param)
			{
				// Starts one asynchronous FetchThumbnail per image view. Only success touches the
				// view, so after a failure or cancel the view keeps whatever image its layout gave
				// it.
				TaskReceiverEx<Void, Drawable> receiver = new TaskReceiverEx<Void, Drawable>()
				{
					@Override
					public ActivityManager.Activity getActivity()
					{
						return (ActivityManager.Activity)getContext();
					}
					
					@Override
					protected void doOnSucceededNoThrow(Drawable thumbnail)
					{
						thumbnailView.setImageDrawable(thumbnail);
					}
					
					@Override
					protected void doOnFailed()
					{
						// do nothing
					}
					
					@Override
					protected void doOnCanceled()
					{
						// do nothing
					}
				};
				
				FetchThumbnail fetchThumbnail = new FetchThumbnail();
				fetchThumbnail.execute(receiver, param);
			}
			
			// create details entry view
			private View createDetailsEntryView(final EntryInfo entryInfo)
			{
				// Builds the fixed-height details row. Tapping it copies the entry's descriptive
				// fields into a DetailsActivity.Details, which is passed as the detailsInfo extra
				// with the current caption title as back text.
				View view = LayoutInflater.from(getContext()).inflate(R.layout.details_entry, null); 
				view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, DETAILS_ENTRY_HEIGHT));
				
				// set click listener
				view.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						DetailsActivity.Details details = new DetailsActivity.Details();
						details.m_alias = entryInfo.m_alias;
						details.m_kinds = entryInfo.m_kinds;
						details.m_directors = entryInfo.m_directors;
						details.m_actors = entryInfo.m_actors;
						details.m_releaseDate = entryInfo.m_releaseDateInfo;
						details.m_contrys = entryInfo.m_contrys;
						details.m_developers = entryInfo.m_developers;
						details.m_publishers = entryInfo.m_publishers;
				    	details.m_cname = entryInfo.m_cname;
				    	details.m_ename = entryInfo.m_ename;
						details.m_voteInfo = entryInfo.m_voteInfo;
				    	
						// Each tap handler casts the context to CaptionActivity to read the
						// caption title for the back text, so the host activity must be one.
						CaptionActivity activity = (CaptionActivity)getContext();
						Intent intent = new Intent(activity, DetailsActivity.class);
						intent.putExtra("backText", activity.getCaptionTitle());
						intent.putExtra("titleText", getResources().getString(R.string.details));
						intent.putExtra("detailsInfo", details);
			    		ActivityManager.getInstance().toNextActivity(activity, intent);
					}
				});
				
				// load thumbnail
				ImageView thumbnailView = (ImageView)(view.findViewById(R.id.thumbnail));
				// The details thumbnail uses the entry's main thumbnail URI at the details size
				// read in init.
				ThumbnailParam thumbnailParam = new ThumbnailParam();
				thumbnailParam.m_thumbnailURI = entryInfo.m_thumbnailURI;
				thumbnailParam.m_width = DETAILS_THUMBNAIL_WIDTH;
				thumbnailParam.m_height = DETAILS_THUMBNAIL_HEIGHT;
				loadThumbnail(thumbnailView, thumbnailParam);

				// Takes the last catalog's name. With a null or empty list the name stays empty
				// and the catalog text is left as inflated, but the empty string still goes to
				// createOptionalStrings.
				String catalogName = new String();
				if (entryInfo.m_catalogs != null && !entryInfo.m_catalogs.isEmpty())
				{	
					catalogName = entryInfo.m_catalogs.get(entryInfo.m_catalogs.size() - 1).m_name;
					((TextView)view.findViewById(R.id.catalog_text)).setText(catalogName);
				}
				
		    	// Shows m_cname when it has text, otherwise m_ename; when both are null or empty
		    	// the name text keeps its inflated value.
		    	if (entryInfo.m_cname != null && entryInfo.m_cname.length() > 0)
		    	{
		    		((TextView)view.findViewById(R.id.name_text)).setText(entryInfo.m_cname);
		    	}
		    	else if (entryInfo.m_ename != null && entryInfo.m_ename.length() > 0)
		    	{
		    		((TextView)view.findViewById(R.id.name_text)).setText(entryInfo.m_ename);
		    	}
		    	
		    	ArrayList<String> optionalStrings = createOptionalStrings(entryInfo, catalogName);
		    	// Fills the two optional lines in order. If the list holds fewer than two strings,
		    	// the get that runs past the end throws and the exception is swallowed: with one
		    	// string only the first line is set, and with none neither is.
		    	try
		    	{
			    	((TextView)view.findViewById(R.id.first_text)).setText(optionalStrings.get(0));
			    	((TextView)view.findViewById(R.id.second_text)).setText(optionalStrings.get(1));
		    	}
		    	catch (IndexOutOfBoundsException e)
		    	{
		    		// do nothing
		    	}
		    	
		    	// set rating
		    	RelativeLayout ratingPanel = (RelativeLayout)view.findViewById(R.id.rating_panel);
		    	TextView ratingLabel = (TextView)ratingPanel.findViewById(R.id.rating_label);
		    	// Only a rating above zero gets stars and a number; zero or below shows the
		    	// no-rating label instead. The star view is created in code and given
		    	// R.id.star_rating so that the number can be laid out RIGHT_OF it.
		    	if (Float.compare(entryInfo.m_rating, 0.0f) > 0)
		    	{
		    		ratingLabel.setText(getResources().getString(R.string.rating) + COLON);
		    		StarRatingView star = new StarRatingView(getContext());
		    		star.setId(R.id.star_rating);
		    		star.setBackgroundResource(R.drawable.stars_back);
		    		star.setImageResource(R.drawable.stars_fore);
		    		// The star bar is STAR_COUNT times STAR_SIZE wide, so a star size of 20 px
		    		// gives a bar 100 px wide and 20 px tall.
		    		LayoutParams layoutParams = new LayoutParams(STAR_COUNT * STAR_SIZE,
		    			STAR_SIZE);
		    		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    		layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.rating_label);
		    		star.setRating(entryInfo.m_rating);
		    		ratingPanel.addView(star, layoutParams);
		    		
		    		TextView ratingText = new TextView(getContext());
		    		ratingText.setTextSize(RATING_TEXT_SIZE);
		    		// Loads a color state list from XML. If parsing throws, the plain rating_text
		    		// color is used instead, so the number is still colored.
		    		XmlResourceParser xrp = getResources().getXml(R.drawable.rating_text_color);
		    		try
		    		{
		    			ratingText.setTextColor(ColorStateList.createFromXml(getResources(), xrp));
					}
		    		catch (Exception e)
					{
						e.printStackTrace();
						ratingText.setTextColor(getResources().getColor(R.color.rating_text));
					}
		    		ratingText.setGravity(Gravity.CENTER_VERTICAL);
		    		ratingText.setSingleLine();
		    		// The number is single-line, vertically centered, as tall as the panel and
		    		// placed RATING_TEXT_LEFT_MARGIN to the right of the stars.
		    		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		    		layoutParams.leftMargin = RATING_TEXT_LEFT_MARGIN;
		    		layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.star_rating);
		    		// Shows one decimal place; for example, a rating of 8.46 shows as 8.5.
		    		ratingText.setText(String.format("%01.1f", entryInfo.m_rating));
		    		ratingPanel.addView(ratingText, layoutParams);
		    	}
		    	else
		    	{
		    		ratingLabel.setText(R.string.no_rating);
		    	}
		    	
			    return view;	
			}
			
			// create play entry view
			private View createPlayEntryView(EntryInfo entryInfo)
			{
				// Play row: tapping opens PlayActivity for the entryID passed to load, with the
				// play-list title.
				View view = LayoutInflater.from(getContext()).inflate(R.layout.play_entry, null);
				
				// set click listener
				view.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						CaptionActivity activity = (CaptionActivity)getContext();
						Intent intent = new Intent(activity, PlayActivity.class);
						intent.putExtra("backText", activity.getCaptionTitle());
						intent.putExtra("titleText", getResources().getString(R.string.play_list));
						intent.putExtra("entryID", entryID);
			    		ActivityManager.getInstance().toNextActivity(activity, intent);
					}
				});
				
				// load thumbnail
				ImageView thumbnailView = (ImageView)(view.findViewById(R.id.thumbnail));
				ThumbnailParam thumbnailParam = new ThumbnailParam();
				thumbnailParam.m_thumbnailURI = entryInfo.m_playThumbnailURI;
				thumbnailParam.m_width = PLAY_THUMBNAIL_WIDTH;
				thumbnailParam.m_height = PLAY_THUMBNAIL_HEIGHT;
				loadThumbnail(thumbnailView, thumbnailParam);
				
				return view;
			}
			
			// create videos entry view
			private View createVideosEntryView(EntryInfo entryInfo)
			{
				// Collects each video's thumbnail URI in list order for the shared builder. The
				// count label uses m_videoCount, which is read separately from the number of
				// VideoInfo items in the list.
				ArrayList<String> thumbnailURIs = new ArrayList<String>();
				for (VideoInfo video: entryInfo.m_videos)
				{
					thumbnailURIs.add(video.m_thumbnailURI);
				}
				
				return createImagesVideosEntryView(R.string.video_entry, entryInfo.m_videoCount,
					R.string.video_unit, thumbnailURIs, new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						CaptionActivity activity = (CaptionActivity)getContext();
						Intent intent = new Intent(activity, VideoGridActivity.class);
						intent.putExtra("backText", activity.getCaptionTitle());
						intent.putExtra("titleText", getResources().getString(R.string.video_entry));
						intent.putExtra("entryID", entryID);
			    		ActivityManager.getInstance().toNextActivity(activity, intent);
					}
				});
			}
			
			// create images entry view
			private View createImagesEntryView(EntryInfo entryInfo)
			{
				// Works like the videos row, but for images. The entry id and m_cname are copied
				// into finals for the tap handler, which passes the name as imageNamePrefix.
				ArrayList<String> thumbnailURIs = new ArrayList<String>();
				for (ImageInfo image : entryInfo.m_images)
				{
					thumbnailURIs.add(image.m_thumbnailURI);
				}
				
				final int imageEntryID = entryInfo.m_id;
				final String imageName = entryInfo.m_cname;
				
				return createImagesVideosEntryView(R.string.image, entryInfo.m_imageCount,
					R.string.image_unit, thumbnailURIs, new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						CaptionActivity activity = (CaptionActivity)getContext();
						Intent intent = new Intent(activity, ImagesActivity.class);
						intent.putExtra("backText", activity.getCaptionTitle());
						intent.putExtra("titleText", getResources().getString(R.string.image));
						intent.putExtra("entryID", imageEntryID);
						intent.putExtra("imageNamePrefix", imageName);
			    		ActivityManager.getInstance().toNextActivity(activity, intent);
					}
				});
			}
			
			// create images videos entry view
			private View createImagesVideosEntryView(int label, int count, int unit,
				ArrayList<String> thumbnailURIs, OnClickListener onClickListener)
			{
				// Shared builder for the images and videos rows: a label, a total line and up to
				// four thumbnails. The total line is the total string, then the count, then the
				// unit string; for example, a count of 12 puts "12" between the two strings.
				View view = LayoutInflater.from(getContext()).inflate(R.layout.images_videos_entry, null);
				
				// set click listener
				view.setOnClickListener(onClickListener);
				
				// set label and total
				((TextView)view.findViewById(R.id.label_text)).setText(label);
				((TextView)view.findViewById(R.id.num_text)).setText(getResources().getString(R.string.total) +
					String.format("%d", count) + getResources().getString(unit));
				
				// load thumbnails, falling through from the last one shown
				int count2show = thumbnailURIs.size();
				// A size of 3 enters at case 3 and fills thumbnail_3, thumbnail_2 and thumbnail_1
				// with URIs 2, 1 and 0, making each one visible. A size of zero, or one above
				// four, matches no case, so no thumbnail is shown.
				switch (count2show)
				{
				case 4:
				{
					ImageView thumbnailView = (ImageView)view.findViewById(R.id.thumbnail_4);
					thumbnailView.setVisibility(View.VISIBLE);
					ThumbnailParam thumbnailParam = new ThumbnailParam();
					thumbnailParam.m_width = IMAGE_VIDEO_THUMBNAIL_WIDTH;
					thumbnailParam.m_height = IMAGE_VIDEO_THUMBNAIL_HEIGHT;
					thumbnailParam.m_thumbnailURI = thumbnailURIs.get(3);
					loadThumbnail(thumbnailView, thumbnailParam);
				}
				case 3:
				{
					ImageView thumbnailView = (ImageView)view.findViewById(R.id.thumbnail_3);
					thumbnailView.setVisibility(View.VISIBLE);
					ThumbnailParam thumbnailParam = new ThumbnailParam();
					thumbnailParam.m_width = IMAGE_VIDEO_THUMBNAIL_WIDTH;
					thumbnailParam.m_height = IMAGE_VIDEO_THUMBNAIL_HEIGHT;
					thumbnailParam.m_thumbnailURI = thumbnailURIs.get(2);
					loadThumbnail(thumbnailView, thumbnailParam);
				}
				case 2:
				{
					ImageView thumbnailView = (ImageView)view.findViewById(R.id.thumbnail_2);
					thumbnailView.setVisibility(View.VISIBLE);
					ThumbnailParam thumbnailParam = new ThumbnailParam();
					thumbnailParam.m_width = IMAGE_VIDEO_THUMBNAIL_WIDTH;
					thumbnailParam.m_height = IMAGE_VIDEO_THUMBNAIL_HEIGHT;
					thumbnailParam.m_thumbnailURI = thumbnailURIs.get(1);
					loadThumbnail(thumbnailView, thumbnailParam);
				}
				case 1:
					ImageView thumbnailView = (ImageView)view.findViewById(R.id.thumbnail_1);
					thumbnailView.setVisibility(View.VISIBLE);
					ThumbnailParam thumbnailParam = new ThumbnailParam();
					thumbnailParam.m_width = IMAGE_VIDEO_THUMBNAIL_WIDTH;
					thumbnailParam.m_height = IMAGE_VIDEO_THUMBNAIL_HEIGHT;
					thumbnailParam.m_thumbnailURI = thumbnailURIs.get(0);
					loadThumbnail(thumbnailView, thumbnailParam);
					break;
				}
				
				return view;
			}
			
			// create content entry view
			private View createContentEntryView(EntryInfo entryInfo)
			{
				View view = LayoutInflater.from(getContext()).inflate(R.layout.content_entry, null);
				
				// set click listener
				final String contentString = entryInfo.m_content;
				// The content row shows the content text and passes the same string to
				// ContentActivity as contentText when tapped.
				view.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						CaptionActivity activity = (CaptionActivity)getContext();
						Intent intent = new Intent(activity, ContentActivity.class);
						intent.putExtra("backText", activity.getCaptionTitle());
						intent.putExtra("titleText", getResources().getString(R.string.content));
						intent.putExtra("contentText", contentString);
			    		ActivityManager.getInstance().toNextActivity(activity, intent);
					}
				});
				
				// set content
				((TextView)view.findViewById(R.id.text)).setText(contentString);
				
				return view;
			}
			
			// create comments entry view
			private View createCommentsEntryView(final EntryInfo _entryInfo)
			{
	    		// Builds the comments block from the comments_entry layout: a total line, the
	    		// comments the entry carries and, when none are shown, a comment-on button. The
	    		// local entryID here shadows load's parameter with the entry's own m_id.
	    		final int entryID = _entryInfo.m_id;
	    		
				ViewGroup container;
				
				//init container
				{
					LayoutInflater inflater = LayoutInflater.from(getContext());
					container = (ViewGroup)inflater.inflate(R.layout.comments_entry, null);
				}
				
				// set total
				((TextView)container.findViewById(R.id.num_text)).setText(
					getResources().getString(R.string.total) + String.format("%d", _entryInfo.m_commentCount)
					+ getResources().getString(R.string.comment_unit));
				
				// display latest 3 comments
				int restComment = COMMENT_DISPLAY_COUNT;
				// restComment counts down from COMMENT_DISPLAY_COUNT once per comment in the list,
				// ending as how many more could be shown inline. With five comments it goes to -2;
				// with none it stays at 3.
				if (_entryInfo.m_comments != null)
				{
					for (CommentInfo info: _entryInfo.m_comments)
					{
						--restComment;
						
						// splitor
						{
							// Each comment gets a 1 px separator above it with vertical margins.
							// The cast holds because createSplitorView sets
							// LinearLayout.LayoutParams.
							View splitor = createSplitorView();
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)splitor.getLayoutParams();
							if (layoutParams != null)
							{
								layoutParams.topMargin = COMMENT_SPLITOR_MARGIN;
								layoutParams.bottomMargin = COMMENT_SPLITOR_MARGIN;
							}
							
							container.addView(splitor);
						}
						
						CommentItem comment = new CommentItem(getContext());
						TextView textView = (TextView)comment.findViewById(R.id.text);
						// Long comments are cut to COMMENT_CONTENT_MAX_LINE lines, with an
						// ellipsis at the end.
						textView.setMaxLines(COMMENT_CONTENT_MAX_LINE);
						textView.setEllipsize(TextUtils.TruncateAt.END);
						
						// set avatar
						final ImageView avatarView = (ImageView)comment.findViewById(R.id.avatar);
						// Fetches the commenter's avatar asynchronously from m_member.m_avatarURL;
						// only success changes the image view.
						TaskReceiverEx<Void, Drawable> fetchAvatarReceiver =
							new TaskReceiverEx<Void, Drawable>()
						{
							@Override
							public ActivityManager.Activity getActivity()
							{
								return (ActivityManager.Activity)getContext();
							}
							
							@Override
							protected void doOnSucceededNoThrow(Drawable avatar)
							{
								avatarView.setImageDrawable(avatar);
							}
							
							@Override
							protected void doOnFailed()
							{
								// do nothing
							}
							
							@Override
							protected void doOnCanceled()
							{
								// do nothing
							}
						};
						FetchAvatar fetchAvatar = new FetchAvatar();
						fetchAvatar.execute(fetchAvatarReceiver, info.m_member.m_avatarURL);
						
						// update comment
						comment.update(info);
											
						container.addView(comment);
					}
				}
				
				// send to comments list activity
				if (COMMENT_DISPLAY_COUNT != restComment)
				{
					// When at least one comment was shown, tapping the block opens
					// CommentListActivity. The collect panel is looked up by id on this EntryView,
					// which works because doOnSucceededNoThrow adds that panel in the same pass,
					// before any tap can be handled.
					container.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							CaptionActivity activity = (CaptionActivity)getContext();
							Intent intent = new Intent(activity, CommentListActivity.class);
							intent.putExtra("backText", activity.getCaptionTitle());
							intent.putExtra("titleText", getResources().getString(R.string.comment));
							intent.putExtra("entryID", entryID);
							// The comment list is keyed by the first catalog's id, while the
							// collect panel is given the last one.
							intent.putExtra("catalogID", _entryInfo.m_catalogs.get(0).m_id);
							CollectPanel collectPanel = (CollectPanel)findViewById(R.id.collect_panel);
							if (collectPanel.getPrevStatus() != null)
							{
								intent.putExtra("prevStatus", collectPanel.getPrevStatus().toString());
							}
				    		ActivityManager.getInstance().toNextActivity(activity, intent);
						}
					});
				}
				
				// comment on
				if (COMMENT_DISPLAY_COUNT == restComment)
				{
					// splitor
					{
						// With no comment shown, a separator and the comment-on panel are added.
						// Both get ids so that the new-comment listener can find and remove them
						// after the first comment is posted.
						View splitor = createSplitorView();
						splitor.setId(R.id.entry_comment_on_splitor);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)splitor.getLayoutParams();
						if (layoutParams != null)
						{
							layoutParams.topMargin = COMMENT_SPLITOR_MARGIN;
							layoutParams.bottomMargin = COMMENT_SPLITOR_MARGIN;
						}
						container.addView(splitor);
					}
					
					LayoutInflater inflater = LayoutInflater.from(getContext());
					View commentOnPanel = inflater.inflate(R.layout.entry_comment_on_button, null);
					commentOnPanel.setId(R.id.entry_comment_on_panel);
					View commentOn = commentOnPanel.findViewById(R.id.comment_on);
					commentOn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{	
							// If the user check fails, the tapped view is stored so that
							// onActivityChanged can replay this click once the user becomes
							// active. Dismissing the check's dialog clears it instead.
							if (checkUserActivity())
							{
								final CaptionActivity activity = (CaptionActivity)getContext();
								Intent intent = new Intent(activity, CommentActivity.class);
								intent.putExtra("backText", getResources().getString(R.string.back));
								intent.putExtra("titleText", getResources().getString(R.string.comment_on));
								CreateCommentParam createCommentParam = new CreateCommentParam();
								createCommentParam.m_entryID = entryID;
								intent.putExtra("createComment", createCommentParam);
								intent.putExtra("catalogID", _entryInfo.m_catalogs.get(0).m_id);
								CollectPanel collectPanel = (CollectPanel)findViewById(R.id.collect_panel);
								if (collectPanel.getPrevStatus() != null)
								{
									intent.putExtra("prevStatus", collectPanel.getPrevStatus().toString());
								}
								// Unlike the other handlers, this one goes through the activity's
								// postIntent with a plain back label, and its CreateCommentParam
								// holds only the entry id.
								activity.postIntent(intent);
							}
							else
							{
								m_peddingClickView = view;
							}
						}
					});
					container.addView(commentOnPanel);
				}
				
				if (restComment > 0)
				{
					// create comment
					final ActivityManager.Activity activity = (ActivityManager.Activity)getContext();
					// A listener is registered only while inline room remains. For example, with
					// one comment shown startRestComment is 2, so up to two posted comments are
					// inserted before the listener detaches itself.
					final int startRestComment = restComment;
					final User.OnCreateCommentListener createCommentListener = new User.OnCreateCommentListener()
					{
						private int m_restDisplayComment = startRestComment;
						
						@Override
						public void onCommentCreated(CreateCommentParam param)
						{
							// only top-level comments on this entry
							if (entryID == param.m_entryID &&
								-1 == param.m_parentCommentID &&
								m_restDisplayComment > 0)
							{
								// The first comment posted into an empty block turns the block
								// into a tappable row, with the indicator background and the same
								// list-opening handler used above.
								if (COMMENT_DISPLAY_COUNT == m_restDisplayComment)
								{
									// indicator
									container.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(
										getContext(), ALL_RADII, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
									container.setPadding(
										ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING,
										container.getPaddingRight(), ENTRY_INSIDE_PADDING);
									
									container.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											CaptionActivity baseActivity = (CaptionActivity)getContext();
											Intent intent = new Intent(baseActivity, CommentListActivity.class);
											intent.putExtra("backText", baseActivity.getCaptionTitle());
											intent.putExtra("titleText",
												getResources().getString(R.string.comment));
											intent.putExtra("entryID", entryID);
											intent.putExtra("catalogID", _entryInfo.m_catalogs.get(0).m_id);
											CollectPanel collectPanel =
												(CollectPanel)findViewById(R.id.collect_panel);
											if (collectPanel.getPrevStatus() != null)
											{
												intent.putExtra("prevStatus",
													collectPanel.getPrevStatus().toString());
											}
											ActivityManager.getInstance().toNextActivity(baseActivity, intent);
										}
									});
								}
								
								// detach
								--m_restDisplayComment;
								// Once the inline slots are used up, the listener removes itself
								// from both User and the activity, mirroring the two registrations
								// below.
								if (0 == m_restDisplayComment)
								{
									User.getInstance().removeCreateCommentListener(this);
									activity.detachUserCreateCommentListener(this);
								}
								
								// create comment item
								final CommentItem comment = new CommentItem(getContext());
								// The new item is built locally from the param and the signed-in
								// name rather than fetched, and the shared EntryInfo's comment
								// count is raised so the total line shows one more.
								TextView textView = (TextView)comment.findViewById(R.id.text);
								textView.setMaxLines(COMMENT_CONTENT_MAX_LINE);
								textView.setEllipsize(TextUtils.TruncateAt.END);
																
								// update comment info
								_entryInfo.m_commentCount++;
								((TextView)container.findViewById(R.id.num_text)).setText(
									getResources().getString(R.string.total) + String.format("%d", _entryInfo.m_commentCount)
									+ getResources().getString(R.string.comment_unit));
								
								// update comment
								CommentInfo commentInfo = new CommentInfo();
								
								// member
								commentInfo.m_member = new MemberTrimmedInfo();
								// The signed-in name stands for the member, and the current time
								// is used as the creation time.
								commentInfo.m_member.m_name = User.getInstance().getSignInName();
								
								// create time
								commentInfo.m_createTime = new Date();
								
								// review status
								if (param.m_status != null)
								{
									// Maps the status to the lowercase strings CommentInfo
									// carries; a null status or any other value leaves that field
									// unset.
									switch (param.m_status)
									{
									case WISH:
										commentInfo.m_reviewStatus = "wish";
										break;
																		
									case DOING:
										commentInfo.m_reviewStatus = "doing";
										break;
										
									case DID:
										commentInfo.m_reviewStatus = "did";
										break;
										
									default:
										break;
									}
								}
								
								// score
								commentInfo.m_score = param.m_score;
								
								// content
								commentInfo.m_content = param.m_content;
								
								// The comment is inserted at index 1, then a separator is inserted
								// at index 1. This leaves the first child in place, followed by
								// the separator, the new comment and the older content, so the
								// newest comment is shown first.
								comment.update(commentInfo);
									
								// insert to container
								container.addView(comment, 1);	
								
								// splitor
								{
									View splitor = createSplitorView();
									LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)splitor.getLayoutParams();
									if (layoutParams != null)
									{
										layoutParams.topMargin = COMMENT_SPLITOR_MARGIN;
										layoutParams.bottomMargin = COMMENT_SPLITOR_MARGIN;
									}
									container.addView(splitor, 1);
								}
								
								// delete cache
								Global.PrivateStorge.DeleteFile(
									IOCache.buildJSONFileName("entry_" + entryID));
								
								// comment on splitor
								View commentOnSplitor = container.findViewById(R.id.entry_comment_on_splitor);
								// The entry's cached JSON, named by IOCache from "entry_" plus the
								// id, was deleted just before this. After the first post, the
								// comment-on separator and panel are found by id and removed; on
								// later posts they are already gone and the null checks skip the
								// removal.
								if (commentOnSplitor != null)
								{
									container.removeView(commentOnSplitor);
								}
								
								// comment on
								View commentOnPanel = container.findViewById(R.id.entry_comment_on_panel);
								if (commentOnPanel != null)
								{
									container.removeView(commentOnPanel);
								}
							} 
						}		
					};
					// Registered with both the User singleton and the activity, matching the
					// removal pair inside the listener.
					User.getInstance().addCreateCommentListener(createCommentListener);
					activity.attachUserCreateCommentListener(createCommentListener);
				}
				
				return container;
			}
			
			// create splitor view
			private View createSplitorView()
			{
				// Draws a full-width 1 px line in the splitor color. It carries
				// LinearLayout.LayoutParams so that callers can cast them and set margins.
				View splitor = new View(getContext());
				splitor.setBackgroundColor(getResources().getColor(R.color.splitor));
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 1);
				splitor.setLayoutParams(layoutParams);
				return splitor;
			}
			
			// create Linear panel
			private View createEntryListView(ArrayList<View> sectionViews)
			{
		    	// Stacks the section views in one vertical panel and returns null for an empty
		    	// list. A single view gets all corners rounded. Otherwise the first view gets
		    	// TOP_RADII, middle views get none and the last gets BOTTOM_RADII, and a separator
		    	// precedes every view after the first, so three views give view0, line, view1,
		    	// line, view2.
		    	LinearLayout panel = null;
				if (sectionViews.size() > 0)
				{
		            panel = new LinearLayout(getContext());
		            panel.setOrientation(LinearLayout.VERTICAL);
		            panel.setBackgroundResource(R.drawable.panel_bkg);
		            if (1 == sectionViews.size())
		            {
		            	View view = sectionViews.get(0);
		            	view.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(
		    				getContext(), ALL_RADII, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
		            	// Left, top and bottom padding are reset, while the view's existing right
		            	// padding is kept.
		            	view.setPadding(ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING, 
		            		view.getPaddingRight(), ENTRY_INSIDE_PADDING);
		            	panel.addView(view);
		            }
		            else
		            {
		    			// first
		    			{
			            	View view = sectionViews.get(0);
			    			view.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(
			    				getContext(), TOP_RADII, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
			    			view.setPadding(ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING, 
			    				view.getPaddingRight(), ENTRY_INSIDE_PADDING);
			    			panel.addView(view);
		    			}
		            	
		        		// middle
		        		int viewCount = sectionViews.size();
		        		for (int i = 1; i < viewCount - 1; ++i)
		        		{
		        			View view = sectionViews.get(i);
		        			view.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(
		        				getContext(), null, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
		        			view.setPadding(ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING, 
			            		view.getPaddingRight(), ENTRY_INSIDE_PADDING);
		        			
		        			// splitor
		        			{
		        				View splitor = createSplitorView();
			        			panel.addView(splitor);
		        			}
		        			
		        			panel.addView(view);
		        		}
		        		
		        		// last
		        		{
			            	View view = sectionViews.get(viewCount - 1);
			            	view.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(
			    				getContext(), BOTTOM_RADII, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
			            	view.setPadding(ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING, 
			            		view.getPaddingRight(), ENTRY_INSIDE_PADDING);
			            	
			            	// splitor
		        			{
		        				View splitor = createSplitorView();
			        			panel.addView(splitor);
		        			}
		        			
			            	panel.addView(view);
		        		}
		            }    			
				}
				return panel;
			}		
			
			// create optional strings
			private ArrayList<String> createOptionalStrings(EntryInfo entryInfo, String catalogName)
			{
				// Delegates to EntryTrimmedInfo.createOptionalStrings with this view's resources.
				return EntryTrimmedInfo.createOptionalStrings(entryInfo, catalogName, getResources());
			}
			
			@Override
			public ActivityManager.Activity getActivity()
			{
				return (ActivityManager.Activity)getContext();
			}
			
			@Override
			protected void doOnSucceededNoThrow(EntryInfo info)
			{
				// set caption center title
				CaptionActivity activity = (CaptionActivity)getContext();
				// Sets the caption's center title by the same m_cname-then-m_ename rule as the
				// details row, casting the caption center view to TextView.
				TextView centerTitle = (TextView)activity.getCaptionCenterView(activity.getCaptionView());
		    	if (info.m_cname != null && info.m_cname.length() > 0)
		    	{
		    		centerTitle.setText(info.m_cname);
		    	}
		    	else if (info.m_ename != null && info.m_ename.length() > 0)
		    	{
		    		centerTitle.setText(info.m_ename);
		    	}
		    	
		    	// remove loading view
		    	removeAllViews();
		    	
		    	// add entry view
		    	View view = LayoutInflater.from(getContext()).inflate(R.layout.entry, null);
		    	// removeAllViews has just dropped the loading view. The inflated entry layout
		    	// fills this view, and its entry_panel receives every section below.
		    	LayoutParams entryLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
		    		LayoutParams.FILL_PARENT);
		    	addView(view, entryLayoutParams);
		    	
				ViewGroup panel = (ViewGroup)view.findViewById(R.id.entry_panel);
				
				// create entry list
				{
					// create all section views
					ArrayList<View> sectionViews = new ArrayList<View>();
					
					// details view
					sectionViews.add(createDetailsEntryView(info));
					
					// play view
					if (info.m_canPlay)
					{
						sectionViews.add(createPlayEntryView(info));
					}
					
					// videos view
					if (info.m_videoCount > 0)
					{
						sectionViews.add(createVideosEntryView(info));
					}
					
					// images view
					if (info.m_imageCount > 0)
					{
						sectionViews.add(createImagesEntryView(info));
					}
					
					// content
					if (info.m_content != null && info.m_content.length() > 0)
					{
						sectionViews.add(createContentEntryView(info));
					}
					
					// create entry list
					View entryListView = createEntryListView(sectionViews);
					// Section order is fixed: details always, then play, videos, images and
					// content when present. Because the details row is always added, the list is
					// never empty, so a panel always comes back here.
					if (entryListView != null)
					{
						panel.addView(entryListView);
					}
				}
				
				// create comment's layout
				{
					// With no comments, the block itself gets the panel background and even
					// padding. Otherwise it is wrapped in a vertical LinearLayout panel and given
					// a button background with all corners rounded. Both branches assign
					// commentListView, so the null check always passes.
					View commentListView = null;
					if (info.m_commentCount == 0)
					{
						commentListView = createCommentsEntryView(info);
						commentListView.setBackgroundResource(R.drawable.panel_bkg);
						commentListView.setPadding(
							ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING,
							ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING);
					}
					else
					{
						LinearLayout linearPanel = new LinearLayout(getContext());
						commentListView = linearPanel;
						linearPanel.setOrientation(LinearLayout.VERTICAL);
						linearPanel.setBackgroundResource(R.drawable.panel_bkg);
						View commentEntryView = createCommentsEntryView(info);
						commentEntryView.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), ALL_RADII));
						commentEntryView.setPadding(ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING,			
							ENTRY_INSIDE_PADDING, ENTRY_INSIDE_PADDING);
						linearPanel.addView(commentEntryView);
					}
					
					if (commentListView != null)
					{
						// create layout params
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
						layoutParams.topMargin = ENTRY_LIST_MARGIN;
						
						panel.addView(commentListView, layoutParams);
					}
				}
				
				// create collect panel
				CollectPanel collectPanel = new CollectPanel(getContext());
				// The id lets the comment handlers find this panel through findViewById on the
				// EntryView. update receives the user's active state, the last catalog's id and
				// the entry id.
				collectPanel.setId(R.id.collect_panel);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
				layoutParams.topMargin = ENTRY_LIST_MARGIN;
				panel.addView(collectPanel, layoutParams);
				
				collectPanel.update(User.getInstance().isActive(),
					info.m_catalogs.get(info.m_catalogs.size() - 1).m_id, info.m_id);
			}
			
			@Override
			protected void doOnFailed()
			{
				// remove loading view
				removeAllViews();
				
				// add retry view
		    	Button button = new Button(getContext());
		    	// On failure the loading view is replaced by a full-size retry button that reruns
		    	// load with the same entryID.
		    	button.setText(R.string.load_failed_retry);
		    	button.setTextSize(RETRY_BUTTON_TEXT_SIZE);
		    	button.setGravity(Gravity.CENTER);
		    	
				// If the text-color XML fails to parse, the error is printed and the button keeps
				// its default text color.
				XmlResourceParser xrp = getResources().getXml(R.drawable.button_text_color);
				try
				{
					button.setTextColor(ColorStateList.createFromXml(getResources(), xrp));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		    	
		    	button.setSingleLine();
		    	button.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(getContext(), null));
		    	button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						load(entryID);
					}
				});
		    	
		    	LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
		    		LayoutParams.FILL_PARENT);
		    	addView(button, layoutParams);
			}
			
			@Override
			protected String getClassName()
			{
				// Fixed names returned to TaskReceiverEx: a label for this receiver and the fully
				// qualified EntryInfo class name.
				return "FetchEntryReceiver";
			}
			
			@Override
			protected String getResultClassName()
			{
				return EntryInfo.class.getName();
			}
		};
		
		// Starts the fetch only after the receiver is fully defined, with the boxed entryID as its
		// only argument.
		FetchEntry fetchEntry = new FetchEntry();
		fetchEntry.execute(receiver, new Integer(entryID));
    }
    
    /**
     * Asks User to check the user's activity with this view's context. The dialog button handler
     * drops any stored click, so a dismissed prompt is not replayed later.
     */
    private boolean checkUserActivity()
    {
    	return User.getInstance().checkUserActivity(getContext(),
    		new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{				
				m_peddingClickView = null;
			}
		});
    }
    
    /**
     * Replays the stored comment-on tap only when the user has become active, then clears the
     * field in every case, so a stored tap is replayed at most once.
     */
    @Override
    public void onActivityChanged(boolean isActive)
    {
    	if (isActive && m_peddingClickView != null)
    	{
    		m_peddingClickView.performClick();
    	}
    	
    	m_peddingClickView = null;
    }
    
    /**
     * Instance sizes filled by init; they are public and mutable, and hold zero until init runs.
     */
    public int DETAILS_ENTRY_HEIGHT;
    public int STAR_SIZE;
    public float RATING_TEXT_SIZE;
    public int DETAILS_THUMBNAIL_WIDTH;
    public int DETAILS_THUMBNAIL_HEIGHT;
    public int PLAY_THUMBNAIL_WIDTH;
    public int PLAY_THUMBNAIL_HEIGHT;
    public int IMAGE_VIDEO_THUMBNAIL_WIDTH;
    public int IMAGE_VIDEO_THUMBNAIL_HEIGHT;
    public float RETRY_BUTTON_TEXT_SIZE;
    
    /**
     * The comment-on view whose tap waits for the user to become active, or null when none is
     * waiting.
     */
    private View m_peddingClickView;
    
	/**
	 * The number of stars in the rating bar; the bar's width is this times STAR_SIZE.
	 */
	public static final int STAR_COUNT = 5;
	
	/**
	 * The number of comments shown inline.
	 */
	public static final int COMMENT_DISPLAY_COUNT = 3;
	
	public static final String COLON = ": ";
	
    /**
     * These static pixel sizes are converted from dips once, when the class is initialized.
     */
    public static final int ENTRY_INSIDE_PADDING = Dimension.dip2px(10.0f);
	public static final int ENTRY_RADIUS = Dimension.dip2px(10.0f);
	public static final int RATING_TEXT_LEFT_MARGIN = Dimension.dip2px(5.0f);
	public static final int COMMENT_CONTENT_MAX_LINE = 2;
	public static final int COMMENT_SPLITOR_MARGIN = Dimension.dip2px(5.0f);
	public static final int ENTRY_LIST_MARGIN = Dimension.dip2px(10.0f);
	
	/**
	 * Corner radii are given as eight values, two per corner. TOP_RADII zeroes the last four and
	 * BOTTOM_RADII the first four, so a stacked list rounds only its outer corners.
	 */
	public static final float[] ALL_RADII = {ENTRY_RADIUS, ENTRY_RADIUS, ENTRY_RADIUS, ENTRY_RADIUS,
		ENTRY_RADIUS, ENTRY_RADIUS, ENTRY_RADIUS, ENTRY_RADIUS};
	public static final float[] TOP_RADII = {ENTRY_RADIUS, ENTRY_RADIUS, ENTRY_RADIUS, ENTRY_RADIUS,
		0.0f, 0.0f, 0.0f, 0.0f};
	public static final float[] BOTTOM_RADII = {0.0f, 0.0f, 0.0f, 0.0f, ENTRY_RADIUS, ENTRY_RADIUS,
		ENTRY_RADIUS, ENTRY_RADIUS};
	
	/**
	 * Right-arrow drawables for the pressed, focused and normal states, passed to
	 * BackgroundFactory for every indicator row.
	 */
	public static final int[] INDICATORS = new int[] 
    {
    	com.ixmefen.base.R.drawable.arrow_right_pressed,
    	com.ixmefen.base.R.drawable.arrow_right_focus,
    	com.ixmefen.base.R.drawable.arrow_right
    };
}
