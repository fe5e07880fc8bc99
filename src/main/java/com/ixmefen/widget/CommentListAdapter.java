/*
 * Feeds a ListView with two sections for one entry, a top-10 list and a paged list of comments.
 * Each section shows a label row followed by either a loading or retry row or its comment rows.
 * load() stores the entry ID and starts both fetches; their task callbacks set a per-section
 * TaskState and data, then call notifyDataSetChanged, and getCount and getView map positions onto
 * the sections from those states. Paging runs through one footer view that holds a loading hint, a
 * "more" button or a "no more" text. Avatars load lazily per row and are cached by index in the
 * activity's image arrays.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmefen.api.CommentsParam;
import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.FetchAvatar;
import com.ixmefen.api.FetchComments;
import com.ixmefen.api.FetchCommentsTop10;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.SubCommentListActivity;
import com.ixmefen.structure.CommentInfo;
import com.ixmefen.structure.CommentSetInfo;
import com.ixmefen.user.User;
import com.ixmefen.utility.DataArray;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself for created comments so that reply counts shown in the rows follow replies
 * posted elsewhere; see onCommentCreated.
 */
public class CommentListAdapter extends BaseAdapter implements User.OnCreateCommentListener
{
    /**
     * Keys for the activity's image arrays. The two sections use separate arrays because avatars
     * are cached by a row's index within its own list, so index 0 of the top 10 and index 0 of the
     * paged comments must not share a slot.
     */
    public static final String TOP_10_IMAGE_ARRAY_KEY = CommentListAdapter.class.getName() + "top10";
    public static final String IMAGE_ARRAY_KEY = CommentListAdapter.class.getName();
    /**
     * Page numbers are derived from this in more(), so the paging math assumes each full page
     * holds this many comments.
     */
    public static final int DEFAULT_COUNT_PER_PAGE = 10;
    /**
     * Delay before an avatar fetch is checked and started, so a row that a fast scroll has
     * recycled in the meantime skips the fetch.
     */
    public static final int AVATAR_LOAD_DELAY = 500; // ms

    //////////////////////////////////////////////////////////////////////////////////////////

    public enum TaskState
    {
        /**
         * LOADING and FAILED each give a section two rows, a label plus a hint or retry row. DONE
         * gives a label plus one row per item, or no rows at all when the list is empty.
         */
        LOADING,
        FAILED,
        DONE,
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    private TaskState m_fetchTop10State = TaskState.LOADING;
    /**
     * Both states start as LOADING, so before load() runs the adapter already reports four rows.
     * This one tracks only the first page: it stays DONE while later pages load or fail, and the
     * page handlers use LOADING to tell a first load from paging.
     */
    private TaskState m_fetchCommentsState = TaskState.LOADING;
    /**
     * Null until the top-10 fetch succeeds, and reset to null on each reload. createCommentView
     * tells the sections apart by comparing a list to this field by reference.
     */
    private ArrayList<CommentInfo> m_top10;
    /**
     * Per-row flags marking an avatar fetch already scheduled or running, indexed like the list
     * they belong to. They are created lazily in createCommentView and grown on demand.
     */
    private ArrayList<Boolean> m_top10AvatarLoadStates;
    private ArrayList<Boolean> m_avatarLoadStates;
    /**
     * Holds all pages fetched so far: the first page's result object, with the elements of later
     * pages appended to its m_elements.
     */
    private CommentSetInfo m_comments;
    /**
     * The last page request, so that a reload can cancel it before its result lands in the new list.
     */
    private FetchComments m_fetchCommentsTask;
    /**
     * Needed to add and remove the footer and to post the delayed avatar checks.
     */
    private android.widget.ListView m_listView;
    /**
     * Sent with every fetch and matched against posted replies in onCommentCreated.
     */
    private int m_entryID;
    /**
     * The single footer row used by paging; null while none is attached. more() and the first-page
     * handler each create and attach it when it is missing, then swap its only child between the
     * loading hint, a button and the no-more text.
     */
    private RelativeLayout m_footerViewLayout;

    /**
     * Pixel height of hint, retry and footer rows, since Resources.getDimension yields pixels;
     * read once in the constructor.
     */
    public int RETRY_BUTTON_HEIGHT;
    public float NO_MORE_TEXT_SIZE;

    //////////////////////////////////////////////////////////////////////////////////////////

    public CommentListAdapter(android.widget.ListView listView)
    {
        // The constructor casts the list view's context to ActivityManager.Activity, so the list
        // must live in such an activity.
        m_listView = listView;

        // add create comment listener
        User.getInstance().addCreateCommentListener(this);

        // attach the listener to the activity
        ((ActivityManager.Activity)listView.getContext()).attachUserCreateCommentListener(this);

        RETRY_BUTTON_HEIGHT = (int)(listView.getResources().getDimension(R.dimen.retry_button_height));
        NO_MORE_TEXT_SIZE = Dimension.px2sp((int)(listView.getResources().getDimension(R.dimen.no_more_text_size)));
    }

    public void load(final ActivityManager.Activity activity, int entryID)
    {
        // Stored before both loads because the top-10 fetch and more() both read it.
        m_entryID = entryID;

        // get top 10
        loadTop10(activity);

        // get comments
        loadComments(activity);
    }

    public void loadTop10(final ActivityManager.Activity activity)
    {
        // Set before the request so getCount reports a label and a loading row at once; the
        // notifyDataSetChanged at the end of this method shows them.
        m_fetchTop10State = TaskState.LOADING;

        if(m_top10 != null)
        {
            // With m_top10 null and the state LOADING, getView routes the section's two rows to
            // the label and loading hint, and rows after them to the comments section.
            m_top10.clear();
            m_top10 = null;
        }

        if(m_top10AvatarLoadStates != null)
        {
            // not cleared: an avatar fetch still pending sets its row in this old list
            m_top10AvatarLoadStates = null;
        }

        // Cached avatars are indexed by row, so they are released because the new list may hold
        // other comments at the same indices.
        activity.getImageArray(TOP_10_IMAGE_ARRAY_KEY).freeAll(false);

        // On success the result list becomes m_top10 as it is; on failure m_top10 stays null and
        // the section shows its retry row, whose click calls loadTop10 again.
        new FetchCommentsTop10().execute(new TaskReceiverEx<Void, ArrayList<CommentInfo>>()
        {
            @Override
            public ActivityManager.Activity getActivity()
            {
                return activity;
            }

            @Override
            protected void doOnSucceededNoThrow(ArrayList<CommentInfo> result)
            {
                super.doOnSucceededNoThrow(result);

                m_fetchTop10State = TaskState.DONE;
                m_top10 = result;
                // getCount now yields a label plus one row per comment, or no rows for this
                // section if the result is empty.
                notifyDataSetChanged();
            }

            @Override
            protected void doOnFailed()
            {
                super.doOnFailed();

                m_fetchTop10State = TaskState.FAILED;
                notifyDataSetChanged();
            }

        }, new Integer(m_entryID));

        notifyDataSetChanged();
    }

    public void loadComments(final ActivityManager.Activity activity)
    {
        // Setting LOADING first makes more() below remove any footer and makes its success handler
        // replace m_comments instead of appending to it.
        m_fetchCommentsState = TaskState.LOADING;

        if(m_comments != null)
            m_comments = null;

        if(m_avatarLoadStates != null)
        {
            // not cleared: an avatar fetch still pending sets its row in this old list
            m_avatarLoadStates = null;
        }

        // Released for the same reason as in loadTop10.
        activity.getImageArray(IMAGE_ARRAY_KEY).freeAll(false);

        // A page still pending belongs to the old list.
        if(m_fetchCommentsTask != null)
            m_fetchCommentsTask.cancel();

        // With m_comments null, more() leaves m_page at whatever a new CommentsParam starts with.
        more(activity);
    }

    public void more(final ActivityManager.Activity activity)
    {
        final CommentsParam commentsParam = new CommentsParam();
        commentsParam.setEntryID(m_entryID);
        if(m_comments != null)
        {
            // Next page from the number of comments held: 20 held gives 20 / 10 + 1 = 3.
            commentsParam.m_page = m_comments.m_elements.size() / DEFAULT_COUNT_PER_PAGE + 1;
        }

        // add hint view, if task not loading
        if(TaskState.LOADING != m_fetchCommentsState)
        {
            // During paging the loading hint goes into the footer. During a first load the
            // section's own second row shows it, so the footer is removed instead.
            final View hintView = LayoutInflater.from(activity).inflate(R.layout.loading, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            if(null == m_footerViewLayout)
            {
                m_footerViewLayout = new RelativeLayout(activity);
                m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
                m_footerViewLayout.addView(hintView, layoutParams);
                AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
                m_footerViewLayout.setLayoutParams(listParam);
                m_listView.addFooterView(m_footerViewLayout);
            }
            else
            {
                // Replacing the previous child, such as the more button, means getView no longer
                // finds a more button and does not click it again while this page loads.
                m_footerViewLayout.removeAllViews();
                m_footerViewLayout.addView(hintView, layoutParams);
            }
        }
        else
        {
            if(null != m_footerViewLayout)
            {
                // Reset to null so the first-page success handler builds a fresh footer.
                m_listView.removeFooterView(m_footerViewLayout);
                m_footerViewLayout = null;
            }
        }

        // Kept so loadComments can cancel it; each call replaces it, so only the most recent page
        // request can be cancelled.
        m_fetchCommentsTask = new FetchComments();
        m_fetchCommentsTask.execute(new TaskReceiverEx<Void, CommentSetInfo>()
        {
            @Override
            public ActivityManager.Activity getActivity()
            {
                return activity;
            }

            @Override
            protected void doOnSucceededNoThrow(CommentSetInfo result)
            {
                super.doOnSucceededNoThrow(result);

                // load or more?
                if(TaskState.LOADING == m_fetchCommentsState)
                {
                    // First page: the result object becomes the whole list, and an empty footer is
                    // attached so the branch below can fill it.
                    m_fetchCommentsState = TaskState.DONE;
                    m_comments = result;

                    // hint view's state change
                    if(null == m_footerViewLayout)
                    {
                        m_footerViewLayout = new RelativeLayout(activity);
                        m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
                        AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
                        m_footerViewLayout.setLayoutParams(listParam);
                        m_listView.addFooterView(m_footerViewLayout);
                    }
                }
                else
                {
                    // Further page: only its elements are kept, while m_total stays as the first
                    // page reported it.
                    m_comments.m_elements.addAll(result.m_elements);
                }


                // is there more?
                if(m_comments.m_elements.size() < m_comments.m_total)
                {
                    // make and use button instead
                    Button buttonShow = new Button(activity);
                    // Example: with a total of 25 and 20 held, this button is shown; once 25 are
                    // held the no-more text replaces it. Its text must equal R.string.more,
                    // because getView compares against that string to decide whether to click it.
                    buttonShow.setText(R.string.more);
                    buttonShow.setTextSize(Dimension.px2sp((int)activity.getResources().getDimension(R.dimen.retry_button_text_size)));
                    buttonShow.setGravity(Gravity.CENTER);
                    XmlResourceParser xrp = activity.getResources().getXml(R.drawable.button_text_color);
                    try
                    {
                        // The colour is a selector read from an XML resource; if parsing throws,
                        // setTextColor is skipped and the button keeps its default colour.
                        buttonShow.setTextColor(ColorStateList.createFromXml(activity.getResources(), xrp));
                    }
                    catch (XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    buttonShow.setSingleLine();
                    buttonShow.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(activity, null));
                    buttonShow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Calls more() again, which swaps this button for the loading hint
                            // before requesting the next page.
                            more(activity);
                        }
                    });
                    // The button fills the footer, whose own height is RETRY_BUTTON_HEIGHT.
                    buttonShow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
                    m_footerViewLayout.removeAllViews();
                    m_footerViewLayout.addView(buttonShow);
                }
                else
                {
                    // make and use no more
                    TextView noMore = new TextView(activity);
                    noMore.setTextSize(NO_MORE_TEXT_SIZE);
                    // The two strings are joined into one label with nothing between them.
                    noMore.setText(activity.getResources().getString(R.string.no_more) + activity.getResources().getString(R.string.comment));
                    noMore.setTextColor(activity.getResources().getColor(R.color.black));
                    noMore.setSingleLine();

                    RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

                    if(null == m_footerViewLayout)
                    {
                        m_footerViewLayout = new RelativeLayout(activity);
                        m_footerViewLayout.setBackgroundColor(activity.getResources().getColor(R.color.light));
                        m_footerViewLayout.addView(noMore, layoutParam);
                        AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
                        m_footerViewLayout.setLayoutParams(listParam);
                        m_listView.addFooterView(m_footerViewLayout);
                    }
                    else
                    {
                        m_footerViewLayout.removeAllViews();
                        m_footerViewLayout.addView(noMore, layoutParam);
                    }
                }

                // Refresh after m_comments changed so getCount includes the new rows.
                notifyDataSetChanged();
            }

            @Override
            protected void doOnFailed()
            {
                super.doOnFailed();

                // load or more?
                if(TaskState.LOADING == m_fetchCommentsState)
                {
                    // A failed first page makes the section show its retry row; more() already
                    // removed the footer, so none is shown.
                    m_fetchCommentsState = TaskState.FAILED;
                }
                else
                {
                    // make and use button instead
                    Button buttonShow = new Button(activity);
                    // A failed further page keeps the comments already shown and puts a retry
                    // button in the footer. Its click calls more() for the same page, since the
                    // number of held comments did not change.
                    buttonShow.setText(R.string.load_failed_retry);
                    buttonShow.setTextSize(Dimension.px2sp((int)activity.getResources().getDimension(R.dimen.retry_button_text_size)));
                    buttonShow.setGravity(Gravity.CENTER);

                    XmlResourceParser xrp = activity.getResources().getXml(R.drawable.button_text_color);
                    try
                    {
                        buttonShow.setTextColor(ColorStateList.createFromXml(activity.getResources(), xrp));
                    }
                    catch (XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    buttonShow.setSingleLine();
                    buttonShow.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(activity, null));
                    buttonShow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            more(activity);
                        }
                    });
                    buttonShow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
                    m_footerViewLayout.removeAllViews();
                    m_footerViewLayout.addView(buttonShow);
                }

                notifyDataSetChanged();
            }

        }, commentsParam);

        // Shows the loading row of a first load, or the footer hint, right away instead of waiting
        // for the callback.
        notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount()
    {
        // Example: top 10 done with 10 comments and comments still loading gives 10 + 1 + 2 = 13
        // rows. A section that is done but empty contributes nothing, not even its label.
        int count = 0;

        switch(m_fetchTop10State)
        {
            case LOADING:
            case FAILED:
                count += 2;
                break;
            case DONE:
                if(m_top10 != null && !m_top10.isEmpty())
                    count += m_top10.size() + 1;
                break;
            default:
                break;
        }

        switch(m_fetchCommentsState)
        {
            case LOADING:
            case FAILED:
                count += 2;
                break;
            case DONE:
                if(m_comments != null && m_comments.m_elements != null && !m_comments.m_elements.isEmpty())
                    count += m_comments.m_elements.size() + 1;
                break;
            default:
                break;
        }

        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Rows are identified by position alone; getView reads the lists directly.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Rendering either of the last two rows counts as reaching the end of the list. If the
     * footer's first child is the "more" Button, it is clicked, which calls more(). The paging
     * retry waits for a tap, so a failing page is not requested again on every redraw. The
     * loading hint and the "no more" text fail the cast and are ignored.
     */
    @Override
    public View getView(int position, View view, final ViewGroup viewGroup)
    {
        // click the footer button when reaching the end of the list
        if(getCount() - 2 <= position)
        {
            if(null != m_footerViewLayout)
            {
                try
                {
                    final Button buttonShow = (Button)m_footerViewLayout.getChildAt(0);
                    if(null != buttonShow && viewGroup.getResources().getString(R.string.more).equals(buttonShow.getText().toString()))
                    {
                        // performClick runs more(), which replaces this button with the loading
                        // hint, so later getView calls for the same rows do not request the page
                        // again.
                        buttonShow.performClick();
                    }
                }
                catch(ClassCastException e)
                {
                }
            }
        }

        View itemView;
        // Rows 0 and 1 belong to the top-10 section unless it is done and empty, in which case the
        // helpers return null and the comments section takes them.
        if(position == 0)
        {
            itemView = dealPos0WithTop10(view, viewGroup);
            if(itemView == null)
            {
                itemView = dealPos0WithComments(view, viewGroup);
            }
        }
        else if(1 == position)
        {
            itemView = dealPos1WithTop10(view, viewGroup);
            if(itemView == null)
            {
                itemView = dealPos1WithComments(view, viewGroup);
            }
        }
        else if(m_top10 != null && !m_top10.isEmpty())
        {
            // With n top-10 comments, rows 1 to n are top-10 indices 0 to n-1 (row 1 comes from
            // dealPos1WithTop10), row n+1 is the comments label and row n+2 the comments hint or
            // first comment. For n = 10, row 13 maps to comment 13 - 1 - 10 - 1 = 1.
            if(m_top10.size() > position - 1)
            {
                itemView = createCommentView(viewGroup.getContext(), m_top10, position - 1, view);
            }
            else if(m_top10.size() == position - 1)
            {
                itemView = dealPos0WithComments(view, viewGroup);
            }
            else if(m_top10.size() + 1 == position - 1)
            {
                itemView = dealPos1WithComments(view, viewGroup);
            }
            else
            {
                // skip the top 10 section and the comments label
                int commentIndex = position - 1;
                commentIndex -= m_top10.size();
                commentIndex -= 1;
                // Rows past n+2 are only counted when the comments section is done and non-empty,
                // so m_comments is set here.
                itemView = createCommentView(viewGroup.getContext(), m_comments.m_elements, commentIndex, view);
            }
        }
        else
        {
            // When the top 10 is still loading or failed, rows 0 and 1 belong to it, rows 2 and 3
            // are the comments label and hint or first comment, and position 4 or later is comment
            // position - 3. When it is done but empty, the comments section starts at row 0, so
            // each position is comment position - 1.
            switch(m_fetchTop10State)
            {
                case LOADING:
                case FAILED:
                    if(2 == position)
                    {
                        itemView = dealPos0WithComments(view, viewGroup);
                    }
                    else if(3 == position)
                    {
                        itemView = dealPos1WithComments(view, viewGroup);
                    }
                    else
                    {
                        // Rows from 4 on are only counted once comments are done and non-empty:
                        // with 5 comments the rows are 0 to 7, and row 7 maps to index 4.
                        itemView = createCommentView(viewGroup.getContext(), m_comments.m_elements, position - 3, view);
                    }
                    break;
                case DONE:
                    // Done but empty: the comments label sits at row 0 and comment 0 at row 1 via
                    // dealPos1WithComments, so row 2 is comment 1.
                    itemView = createCommentView(viewGroup.getContext(), m_comments.m_elements, position - 1, view);
                    break;
                default:
                    itemView = null;
                    break;
            }
        }

        return itemView;
    }


    private View dealPos0WithTop10(View view, ViewGroup viewGroup)
    {
        return dealPos0With(m_fetchTop10State, m_top10, R.string.hot, view, viewGroup);
    }

    private View dealPos0WithComments(View view, ViewGroup viewGroup)
    {
        return dealPos0With(m_fetchCommentsState, m_comments != null ? m_comments.m_elements : null, R.string.up_to_the_minute, view, viewGroup);
    }

    /**
     * Returns the section's label row, or null when the section has no rows so the caller moves on
     * to the next section. DONE with a null or empty list falls through into default and yields
     * null.
     */
    private View dealPos0With(TaskState state, ArrayList<CommentInfo> contents, int labelResID, View view, ViewGroup viewGroup)
    {
        switch(state)
        {
            case LOADING:
            case FAILED:
                // Label rows reuse the recycled view when it is a TextView.
                view = createLabelView(viewGroup.getContext(), viewGroup.getResources().getString(labelResID), view);
                break;
            case DONE:
                if(contents != null && !contents.isEmpty())
                {
                    view = createLabelView(viewGroup.getContext(), viewGroup.getResources().getString(labelResID), view);
                    break;
                }
            default:
                view = null;
                break;
        }

        return view;
    }

    private View dealPos1WithTop10(View view, final ViewGroup parent)
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The retry reruns the whole top-10 load, which also frees that section's cached
                // avatars.
                loadTop10((ActivityManager.Activity)parent.getContext());
            }
        };

        return dealPos1With(m_fetchTop10State, m_top10, listener, view, parent);
    }

    private View dealPos1WithComments(View view, final ViewGroup parent)
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(TaskState.FAILED == m_fetchCommentsState)
                {
                    // Resetting FAILED to LOADING makes more() remove the footer and makes the
                    // success handler take the result as the first page instead of appending to
                    // m_comments.
                    m_fetchCommentsState = TaskState.LOADING;
                }

                more((ActivityManager.Activity)parent.getContext());
            }
        };

        return dealPos1With(m_fetchCommentsState, m_comments != null ? m_comments.m_elements : null, listener, view, parent);
    }

    /**
     * Builds a section's second row: a loading row, a retry button wired to listener, or the
     * section's first comment; null when the section is done and empty.
     */
    private View dealPos1With(TaskState state, ArrayList<CommentInfo> contents, View.OnClickListener listener, View view, ViewGroup parent)
    {
        switch(state)
        {
            case LOADING:
                {
                    // A new layout is built on each call; the recycled view is not reused for this
                    // row.
                    final View hintView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, null);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
                    view = relativeLayout;
                    relativeLayout.addView(hintView, layoutParams);
                    AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT);
                    relativeLayout.setLayoutParams(listParam);
                }
                break;
            case FAILED:
                {
                    // make and use button instead
                    Button buttonShow = new Button(parent.getContext());
                    view = buttonShow;
                    buttonShow.setText(R.string.load_failed_retry);
                    buttonShow.setTextSize(Dimension.px2sp((int)parent.getContext().getResources().getDimension(R.dimen.retry_button_text_size)));
                    buttonShow.setGravity(Gravity.CENTER);
                    XmlResourceParser xrp = parent.getResources().getXml(R.drawable.button_text_color);
                    try
                    {
                        buttonShow.setTextColor(ColorStateList.createFromXml(parent.getResources(), xrp));
                    }
                    catch(XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    buttonShow.setSingleLine();
                    buttonShow.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(parent.getContext(), null));
                    buttonShow.setOnClickListener(listener);
                    // This button is a list row of its own, so it gets an explicit
                    // RETRY_BUTTON_HEIGHT instead of filling a footer.
                    buttonShow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, RETRY_BUTTON_HEIGHT));
                }
                break;
            case DONE:
                if(contents != null && !contents.isEmpty())
                {
                    // Only index 0 is bound here; the rest of the section comes from getView's own
                    // index math.
                    view = createCommentView(parent.getContext(), contents, 0, parent);
                    break;
                }
            default:
                view = null;
                break;
        }

        return view;
    }

    private View createLabelView(Context context, String text, View view)
    {
        TextView textView;
        try
        {
            // A recycled view of another kind, such as a comment row, fails the cast and a new
            // TextView is made; a null view casts to null and is caught by the check below.
            textView = (TextView)view;
        }
        catch(ClassCastException e)
        {
            textView = null;
        }

        if(textView == null)
        {
            textView = new TextView(context);
        }

        // Every style property is set again, so a reused TextView looks the same as a new one.
        textView.setTypeface(Typeface.create((String)null, Typeface.BOLD));
        textView.setTextSize(Dimension.px2sp((int)context.getResources().getDimension(R.dimen.label_text_size)));
        textView.setTextColor(context.getResources().getColor(R.color.light));
        textView.setShadowLayer(1, 1, 1, context.getResources().getColor(R.color.black));
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setSingleLine();
        textView.setBackgroundResource(R.drawable.label);
        textView.setText(text);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)context.getResources().getDimension(R.dimen.label_height)));

        return textView;
    }

    private View createCommentView(Context context, ArrayList<CommentInfo> contents, final int pos, View view)
    {
        // pos must be a valid index in contents, or get throws.
        final CommentInfo commentInfo = contents.get(pos);

        CommentItemButton commentItem;
        try
        {
            commentItem = (CommentItemButton)view;
        }
        catch(ClassCastException e)
        {
            commentItem = null;
        }

        if(commentItem == null)
        {
            // The click listener is set only when the row is created, and it reads the comment
            // from the tag, so a recycled row opens the replies of whichever comment it shows now.
            commentItem = new CommentItemButton(context, m_entryID);

            commentItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CommentInfo info = (CommentInfo)v.getTag();

                    // open the replies only if there are any
                    if(info.m_replieCount > 0)
                    {
                        CaptionActivity captionActivity = (CaptionActivity)v.getContext();
                        Intent i = new Intent(captionActivity, SubCommentListActivity.class);
                        i.putExtra("backText", captionActivity.getCaptionTitle());
                        i.putExtra("titleText", "");

                        // The comment reaches the next activity through a static field rather than
                        // the intent; the entry ID and caption texts go as extras, with request
                        // code 1.
                        Global.s_transferCommentInfo = info;
                        i.putExtra("entryID", m_entryID);

                        ActivityManager.getInstance().toNextActivityForResult(captionActivity, i, 1);
                    }
                }
            });
        }

        // When onCommentCreated raises a count from 0 to 1 it refreshes the list, and rebinding
        // here makes the row clickable.
        if(commentInfo.m_replieCount > 0)
        {
            commentItem.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(context, null));
            commentItem.setClickable(true);
        }
        else
        {
            commentItem.setBackgroundColor(context.getResources().getColor(R.color.light));
            commentItem.setClickable(false);
        }

        commentItem.update(commentInfo);
        // The tag is set after binding; the click handler and the delayed avatar check both read
        // it.
        commentItem.setTag(commentInfo);

        // Reference comparison: the section is known from which list was passed, not from the
        // position.
        boolean isTop10 = m_top10 == contents;
        // The context must be an ActivityManager.Activity; it supplies the image arrays and the
        // activity for the task receiver.
        final ActivityManager.Activity activity = (ActivityManager.Activity)context;

        final DataArray images = activity.getImageArray(isTop10 ? TOP_10_IMAGE_ARRAY_KEY : IMAGE_ARRAY_KEY);
        final ImageView avatar = (ImageView)commentItem.findViewById(R.id.avatar);
        // Cached avatars are looked up by index within the section's own list.
        final Drawable drawable = (Drawable)images.get(pos);
        if(null == drawable)
        {
            avatar.setImageResource(R.drawable.default_head);

            if(isTop10)
            {
                if(m_top10AvatarLoadStates == null)
                {
                    m_top10AvatarLoadStates = new ArrayList<Boolean>();
                }
            }
            else
            {
                if(m_avatarLoadStates == null)
                {
                    m_avatarLoadStates = new ArrayList<Boolean>();
                }
            }

            final ArrayList<Boolean> avatarLoadStates = isTop10 ? m_top10AvatarLoadStates : m_avatarLoadStates;

            // grow the state list so that it covers pos
            if(avatarLoadStates.size() <= pos)
            {
                // Pads with false up to pos: with size 3 and pos 5, l = 5 - 3 + 1 = 3 additions
                // bring the size to 6, so index 5 exists.
                for(int i = 0, l = pos - avatarLoadStates.size() + 1; i < l; i++)
                {
                    avatarLoadStates.add(false);
                }
            }

            // load the avatar unless it is already being loaded
            if(!avatarLoadStates.get(pos))
            {
                // Marked before posting, so binding the same row again during the delay does not
                // schedule a second fetch.
                avatarLoadStates.set(pos, true);

                // The fetch is delayed and only runs if the row still shows this comment on screen
                // at that time. This skips avatars that were scrolled past.
                final View itemView = commentItem;
                // Posted on the list view, so the check runs on the UI thread once the delay has
                // passed.
                m_listView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // is the view visible now?
                        if(itemView.getParent() == m_listView && itemView.getTag() == commentInfo)
                        {
                            // images and avatarLoadStates are the lists current when the row was
                            // bound; a reload replaces the fields, which the success handler
                            // compares against.
                            new FetchAvatar().execute(new TaskReceiverEx<Void, Drawable>()
                            {
                                @Override
                                public ActivityManager.Activity getActivity()
                                {
                                    return activity;
                                }

                                @Override
                                protected void doOnSucceededNoThrow(Drawable result)
                                {
                                    // Every outcome clears the flag so a later bind can try again;
                                    // a failed fetch leaves the default head until then.
                                    avatarLoadStates.set(pos, false);

                                    // Cached by index within its own list. notifyDataSetChanged
                                    // rebinds the row, which then takes the drawable branch. A
                                    // list reloaded meanwhile has new flags and other rows at pos,
                                    // so the avatar is dropped.
                                    if(avatarLoadStates == m_top10AvatarLoadStates || avatarLoadStates == m_avatarLoadStates)
                                    {
                                        images.set(pos, result);
                                        notifyDataSetChanged();
                                    }
                                }

                                @Override
                                protected void doOnFailed()
                                {
                                    avatarLoadStates.set(pos, false);
                                }

                                @Override
                                protected void doOnCanceled()
                                {
                                    avatarLoadStates.set(pos, false);
                                }

                            }, commentInfo.m_member.m_avatarURL);
                        }
                        else
                        {
                            // The row was recycled or detached, so the flag is cleared and the
                            // avatar is scheduled again the next time this index is bound.
                            avatarLoadStates.set(pos, false);
                        }
                    }

                }, AVATAR_LOAD_DELAY);
            }
        }
        else
        {
            avatar.setImageDrawable(drawable);
        }

        return commentItem;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCommentCreated(CreateCommentParam param)
    {
        // Only replies to this entry matter, meaning a parent comment ID other than -1; new
        // top-level comments change no shown count.
        if(m_entryID == param.m_entryID && -1 != param.m_parentCommentID)
        {
            // find and add count
            if(null != m_top10)
            {
                // The same comment can appear both in the top 10 and in the paged list, so each
                // list is searched, stopping at the first match in each.
                for(CommentInfo ci : m_top10)
                {
                    if(ci.m_id == param.m_parentCommentID)
                    {
                        ci.m_replieCount++;
                        break;
                    }
                }
            }

            if(null != m_comments && null != m_comments.m_elements)
            {
                for(CommentInfo ci : m_comments.m_elements)
                {
                    if(ci.m_id == param.m_parentCommentID)
                    {
                        ci.m_replieCount++;
                        break;
                    }
                }
            }

            // Rebinding shows the new count and, for a comment that had no replies, makes its row
            // clickable.
            notifyDataSetChanged();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////

}
