/*
 * Keeps a process-wide registry of the app's screens, plus a base activity class that every screen
 * extends. Each base activity adds itself to the registry in onCreate and removes itself in
 * onDestroy, so the registry's last entry is the newest live screen. Exit, feedback and home
 * navigation act on that entry or on the whole list. The base class also defers navigation while
 * paused and blocks a second start until onStart. It lazily owns image arrays, task receivers and
 * User listeners, and releases all of them on destroy.
 */
package com.ixmefen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.ixmefen.api.TaskReceiver;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.HomeActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.SignActivity;
import com.ixmefen.user.User;
import com.ixmefen.utility.DataArray;

import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public class ActivityManager
{
	public static class Activity extends android.app.Activity
	{
		/**
		 * Item ids added in onCreateOptionsMenu and matched in onPrepareOptionsMenu and
		 * onOptionsItemSelected.
		 */
		public static interface MenuID
		{
			int SIGN_IN_OUT = Menu.FIRST + 1;
			int ADVICE_FEEDBACK = Menu.FIRST + 2;
			int EXIT = Menu.FIRST + 3;
		}

		/**
		 * Set by the first start call after onStart and cleared in onStart, so repeated requests
		 * start at most one activity per visible period.
		 */
		private boolean m_startedNewActivity = false;
		/**
		 * True between onPause and onResume; while true, postIntent stores the intent instead of
		 * starting it.
		 */
		private boolean m_pause = false;

		private Intent m_penddingIntent;
		/**
		 * Image arrays keyed by a caller-chosen id, created on first request, freed with
		 * cacheFirst true in onPause and fully in onDestroy.
		 */
		private TreeMap<String, DataArray<Drawable>> m_imageArrays;
		private LinkedList<TaskReceiver> m_taskReceivers;
		private LinkedList<User.OnActivityListener> m_userActivityListeners;
		private LinkedList<User.OnCollectionListener> m_userCollectionListeners;
		private LinkedList<User.OnCreateCommentListener> m_userCreateCommentListeners;

		protected void registerSelf()
		{
			ActivityManager.getInstance().registerActivity(this);
		}

		protected void unregisterSelf()
		{
			ActivityManager.getInstance().unregisterActivity(this);
		}

		/**
		 * Returns the same array for the same id until freeAllImages(false) clears the map, after
		 * which a new empty array is created.
		 */
		public DataArray<Drawable> getImageArray(String strID)
		{
			if (null == m_imageArrays)
			{
				m_imageArrays = new TreeMap<String, DataArray<Drawable>>();
			}

			DataArray<Drawable> imageArray = m_imageArrays.get(strID);

			if (null == imageArray)
			{
				imageArray = new DataArray<Drawable>();
				m_imageArrays.put(strID, imageArray);
			}

			return imageArray;
		}
		
		/**
		 * With cacheFirst true, each array's freeAll(true) runs and the map keeps its entries, as
		 * in onPause; with false, the map is also emptied, as in onDestroy. Returns false when
		 * there was nothing to free.
		 */
		public boolean freeAllImages( boolean cacheFirst )
		{
			if (null != m_imageArrays && !m_imageArrays.isEmpty())
			{				
				for (Map.Entry<String, DataArray<Drawable>> entry : m_imageArrays.entrySet() )
				{
					DataArray<Drawable> arr = entry.getValue();
					
					arr.freeAll(cacheFirst);					
				}

				if ( !cacheFirst )
				{
					m_imageArrays.clear();	
				}					

				return true;
			}

			return false;
		}

		/**
		 * Receivers are cancelled in onDestroy; a receiver attached twice is held twice, and
		 * detach removes one occurrence.
		 */
		public void attachTaskReceiver( TaskReceiver taskReceiver )
		{
			if (null == m_taskReceivers)
			{
				m_taskReceivers = new LinkedList<TaskReceiver>();
			}

			m_taskReceivers.add(taskReceiver);
		}

		public void detachTaskReceiver( TaskReceiver taskReceiver )
		{
			if (null != m_taskReceivers)
			{
				m_taskReceivers.remove(taskReceiver);
			}
		}

		/**
		 * This does not register the listener with User; it only records it so onDestroy can
		 * remove it from User.getInstance().
		 */
		public void attachUserActivityListener( User.OnActivityListener activityListener )
		{
			if ( null == m_userActivityListeners )
			{
				m_userActivityListeners = new LinkedList<User.OnActivityListener>();
			}

			m_userActivityListeners.add(activityListener);
		}

		public void detachUserActivityListener( User.OnActivityListener activityListener )
		{
			if ( null != m_userActivityListeners )
			{
				m_userActivityListeners.remove(activityListener);
			}
		}

		public void attachUserCollectionListener( User.OnCollectionListener collectionListener )
		{
			if ( null == m_userCollectionListeners )
			{
				m_userCollectionListeners = new LinkedList<User.OnCollectionListener>();
			}

			m_userCollectionListeners.add(collectionListener);
		}

		public void detachUserCollectionListener( User.OnCollectionListener collectionListener )
		{
			if ( null != m_userCollectionListeners )
			{
				m_userCollectionListeners.remove(collectionListener);
			}
		}

		public void attachUserCreateCommentListener( User.OnCreateCommentListener commentListener )
		{
			if ( null == m_userCreateCommentListeners )
			{
				m_userCreateCommentListeners = new LinkedList<User.OnCreateCommentListener>();
			}

			m_userCreateCommentListeners.add(commentListener);
		}

		public void detachUserCreateCommentListener( User.OnCreateCommentListener commentListener )
		{
			if ( null != m_userCreateCommentListeners )
			{
				m_userCreateCommentListeners.remove(commentListener);
			}
		}

		/**
		 * Default root built when getLayoutResourceID returns -1: a vertical LinearLayout filling
		 * its parent, which onCreate gives the id R.id.root so getRootView can find it.
		 */
		public View createRootView()
		{
			LinearLayout rootView = new LinearLayout(this);
			rootView.setOrientation(LinearLayout.VERTICAL);
			rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			return rootView;
		}
		
		public View getRootView()
		{
			return findViewById(R.id.root);
		}

		public int getLayoutResourceID()
		{
			return -1; // override this method when your layoutID is greater than 0
		}

		/**
		 * Starts the intent now through the manager, or, while paused, stores it for onResume; a
		 * second post while paused replaces the first.
		 */
		public void postIntent( Intent intent )
		{
			if ( m_pause )
			{
				m_penddingIntent = intent;
			}
			else
			{
				ActivityManager.getInstance().toNextActivity(this, intent);
			}
		}

		@Override
		public void startActivity( Intent intent )
		{
			// Ignores the request if this activity has already started one since its last onStart.
			if ( !m_startedNewActivity )
			{
				super.startActivity(intent);
				m_startedNewActivity = true;
			}
		}

		@Override
		public void startActivityForResult( Intent intent, int requestCode )
		{
			if ( !m_startedNewActivity )
			{
				super.startActivityForResult(intent, requestCode);
				m_startedNewActivity = true;
			}
		}

		@Override
		public void startActivityFromChild( android.app.Activity child, Intent intent, int requestCode )
		{
			if ( !m_startedNewActivity )
			{
				super.startActivityFromChild(child, intent, requestCode);
				m_startedNewActivity = true;
			}
		}

		@Override
		public boolean startActivityIfNeeded( Intent intent, int requestCode )
		{
			// Refuses while a start is pending but, unlike the other start methods, does not set
			// the flag itself.
			if ( m_startedNewActivity )
			{
				return false;
			}
			else
			{
				return super.startActivityIfNeeded(intent, requestCode);
			}
		}

		// override methods
		@Override
		protected void onCreate( Bundle savedInstanceState )
		{			
			super.onCreate(savedInstanceState);

			registerSelf();

			int layoutResourceID = getLayoutResourceID();

			if (-1 != layoutResourceID)
			{
				setContentView(layoutResourceID);
			}
			else if ( null == getRootView() )
			{
				View rootView = createRootView(); // give the created root view a known id
				if ( null != rootView )
				{
					rootView.setId(R.id.root);
					setContentView(rootView);
				}
			}
		}

		@Override
		protected void onStart()
		{
			super.onStart();

			// Clears the start guard each time the activity becomes visible, including on return
			// from the activity it started.
			m_startedNewActivity = false;
		}

		@Override
		protected void onResume()
		{
			super.onResume();

			m_pause = false;

			// Delivers an intent posted while paused, once, now that the activity is in the
			// foreground.
			if ( null != m_penddingIntent )
			{
				ActivityManager.getInstance().toNextActivity(this, m_penddingIntent);
				m_penddingIntent = null;
			}
			
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause()
		{
			super.onPause();

			m_pause = true;
			
			// Frees images with cacheFirst true, leaving the map's entries in place for resume.
			freeAllImages(true);

			MobclickAgent.onPause(this);
		}

		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			
			if ( null != m_taskReceivers )
			{
				// Each list is detached from its field before iterating, so attach or detach calls
				// made from inside cancelTask or the User removals do not alter the list being
				// walked.
				LinkedList<TaskReceiver> cachList = m_taskReceivers;
				m_taskReceivers = null;
	
				for (TaskReceiver receiver : cachList )
				{
					receiver.cancelTask();
				}
	
				cachList.clear();
			}

			if ( null != m_userActivityListeners )
			{
				LinkedList<User.OnActivityListener> cachList = m_userActivityListeners;
				m_userActivityListeners = null;

				User user = User.getInstance();

				for ( User.OnActivityListener activityListener : cachList )
				{
					user.removeActivityListener(activityListener);
				}

				cachList.clear();
			}

			if ( null != m_userCollectionListeners )
			{
				LinkedList<User.OnCollectionListener> cachList = m_userCollectionListeners;
				m_userCollectionListeners = null;

				User user = User.getInstance();

				for ( User.OnCollectionListener collectionListener : cachList )
				{
					user.removeCollectionListener(collectionListener);
				}

				cachList.clear();
			}

			if ( null != m_userCreateCommentListeners )
			{
				LinkedList<User.OnCreateCommentListener> cachList = m_userCreateCommentListeners;
				m_userCreateCommentListeners = null;

				User user = User.getInstance();

				for ( User.OnCreateCommentListener commentListener : cachList )
				{
					user.removeCreateCommentListener(commentListener);
				}

				cachList.clear();
			}

			// The full free empties the image map; unregistering last keeps this activity
			// reachable through getTopActivity until cleanup has run.
			freeAllImages(false);

			unregisterSelf();
		}

		@Override
		public boolean onPrepareOptionsMenu( Menu menu ) {			
			MenuItem miSignInOut = menu.findItem(MenuID.SIGN_IN_OUT);
			if(null != miSignInOut){
				// The title follows the current sign-in state each time the menu is shown, because
				// the item was added with the sign-in title.
				miSignInOut.setTitle(User.getInstance().isActive() ? R.string.exit_account : R.string.sign_in);
			}
			return super.onPrepareOptionsMenu(menu);
		}
		
		@Override
		public boolean onCreateOptionsMenu( Menu menu )
		{	
			super.onCreateOptionsMenu(menu);
			menu.add(Menu.NONE, MenuID.SIGN_IN_OUT, Menu.NONE, R.string.sign_in).setIcon(R.drawable.sign_in_out);
			menu.add(Menu.NONE, MenuID.ADVICE_FEEDBACK, Menu.NONE, R.string.advice_feedback).setIcon(R.drawable.advice_feedback);
			menu.add(Menu.NONE, MenuID.EXIT, Menu.NONE, R.string.exit).setIcon(R.drawable.exit);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected( MenuItem item )
		{	
			switch (item.getItemId())
			{
				case MenuID.ADVICE_FEEDBACK:
					ActivityManager.getInstance().adviceFeedback();
					break;
	
				case MenuID.SIGN_IN_OUT:
					if(User.getInstance().isActive()){
						User.getInstance().signOut();
					}
					else
					{
						// Assumes any subclass reaching this branch is a CaptionActivity; any
						// other subclass throws ClassCastException here. The sign screen gets its
						// title and this screen's caption as back text.
						CaptionActivity captionActivity = (CaptionActivity)this;					
						Intent intent = new Intent(this, SignActivity.class);
						intent.putExtra("titleText", getResources().getString(R.string.sign_in));
						intent.putExtra("backText", captionActivity.getCaptionTitle());
						ActivityManager.getInstance().toNextActivity(this, intent);
					}
					break;
	
				case MenuID.EXIT:
					ActivityManager.getInstance().exit();
					break;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Created eagerly at class load, so its Handler binds to the looper of the thread that first
	 * touches this class.
	 */
	private static ActivityManager m_instance = new ActivityManager();

	private Activity m_homeActivity;
	/**
	 * Screens in onCreate order; the last entry is treated as the top screen.
	 */
	private LinkedList<Activity> m_activitys;

	private Handler m_handler;

	public static ActivityManager getInstance()
	{
		return m_instance;
	}

	private ActivityManager()
	{
		m_homeActivity = null;
		m_activitys = new LinkedList<ActivityManager.Activity>();
		m_handler = new Handler();
	}

	public Handler getHandler()
	{
		return m_handler;
	}

	/**
	 * Only one home activity is held: registering a new one finishes the previous one.
	 */
	public void registerHomeActivity( Activity activity )
	{
		if (null != m_homeActivity)
		{
			m_homeActivity.finish();
		}

		m_homeActivity = activity;
	}

	/**
	 * Clears the slot only when the given activity is the current home, so a finished old home
	 * cannot clear its replacement.
	 */
	public void unregisterHomeActivity( Activity activity )
	{
		if (activity == m_homeActivity)
		{
			m_homeActivity = null;
		}
	}

	public Activity getHomeActivity()
	{
		return m_homeActivity;
	}

	/**
	 * Returns the newest registered screen, or the home activity when the list is empty; returns
	 * null when neither exists.
	 */
	public Activity getTopActivity()
	{
		Activity topActivity = m_homeActivity;

		try
		{
			topActivity = m_activitys.getLast();
		}
		catch (NoSuchElementException e)
		{

		}

		return topActivity;
	}

	public void registerActivity( Activity activity )
	{
		m_activitys.add(activity);
	}

	public void unregisterActivity( Activity activity )
	{
		m_activitys.remove(activity);
	}

	public void toPrevActivity( Activity curActivity )
	{
		curActivity.finish();
	}

	/**
	 * Goes through the activity's overridden startActivity, so the one-start-per-onStart guard
	 * applies.
	 */
	public void toNextActivity( Activity curActivity, Intent intent )
	{
		curActivity.startActivity(intent);
	}

	public void toNextActivityForResult( Activity curActivity, Intent intent, int requestCode )
	{
		curActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Swaps in a fresh list before finishing, so the unregister calls each finished screen makes
	 * in onDestroy touch the new list. HomeActivity is started only when no home is registered.
	 */
	public void toHomeActivity( Activity curActivity )
	{
		LinkedList<Activity> cacheActivitys = m_activitys;
		m_activitys = new LinkedList<ActivityManager.Activity>();
			
		for (Activity activity : cacheActivitys)
		{
			activity.finish();
		}

		cacheActivitys.clear();

		if (null == m_homeActivity)
		{			
			curActivity.startActivity(new Intent(curActivity, HomeActivity.class));			
		}
	}

	/**
	 * Asks for confirmation on the top screen; only the positive button calls doExit, and the
	 * negative button does nothing.
	 */
	public void exit()
	{
		Activity activity = getTopActivity();

		new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ensure_exit_emulebase) + "\uff1f")
				.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						getInstance().doExit();
					}
				}).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{

					}
				}).show();
	}

	/**
	 * Finishes every registered screen and then the home one, swapping the list first as
	 * toHomeActivity does.
	 */
	public void doExit()
	{
		LinkedList<Activity> cacheActivitys = m_activitys;
		m_activitys = new LinkedList<ActivityManager.Activity>();
		
		for (Activity activity : cacheActivitys)
		{
			activity.finish();
		}

		cacheActivitys.clear();

		if (null != m_homeActivity)
		{
			m_homeActivity.finish();
		}
	}
	
	/**
	 * Opens the feedback screen from the current top activity.
	 */
	public void adviceFeedback()
	{		
		UMFeedbackService.openUmengFeedbackSDK(getTopActivity());
	}
}
