/*
 * Runnables that read from the top activity on whichever thread runs them, while another thread
 * waits for the result. Each holds a semaphore that starts at zero. run releases one permit after
 * its work, and the blocking getter acquires that permit, reads the field and releases it again,
 * so later calls return at once. If run never executes, the getter waits indefinitely; if no
 * activity is on top, the result stays false or null.
 */
package com.ixmefen.utility;

import android.graphics.drawable.Drawable;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.base.R;

import java.util.concurrent.Semaphore;

public class UIThreadTasks {
	private UIThreadTasks() {	
	}
	
	/*
	 * 释放当前页面(Activity)所有图片缓存
	 */
	public static class FreeTopActivityAllImages implements Runnable {
		private boolean m_success;
		private Semaphore m_semp;
		private boolean m_cache;
		
		public FreeTopActivityAllImages(boolean cacheFirst) {
			// Stays false unless run finds a top activity; cacheFirst is passed unchanged to
			// freeAllImages.
			m_success = false;
			m_semp = new Semaphore(0);
			m_cache = cacheFirst;
		}
		
		public void run() {
			ActivityManager.Activity topActivity = ActivityManager.getInstance().getTopActivity();
			if (null != topActivity) {
				synchronized (this) {
					m_success = topActivity.freeAllImages(m_cache);
				}
			}
			m_semp.release();
		}
		
		public boolean success() {
			try {
				// An interrupted wait is logged, and the method then returns false.
				m_semp.acquire();
				synchronized (this) {
					return m_success;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				m_semp.release();
			}
			return false;
		}
	}
	
	/*
	 * 取得默认头像
	 */
	public static class GetDefaultAvatar implements Runnable {
		private Drawable m_defaultDrawable;
		private Semaphore m_semp;
		
		public GetDefaultAvatar() {
			m_semp = new Semaphore(0);
		}
		
		public void run() {
			ActivityManager.Activity topActivity = ActivityManager.getInstance().getTopActivity();
			if (null != topActivity) {
				synchronized (this) {
					m_defaultDrawable = topActivity.getResources().getDrawable(R.drawable.default_head);
				}
			}
			m_semp.release();
		}
		
		public Drawable blockGet() {
			try {
				// An interrupted wait is logged, and the method then returns null.
				m_semp.acquire();
				synchronized (this) {
					return m_defaultDrawable;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				m_semp.release();
			}
			return null;
		}
	}
	
	/*
	 * 取得缺省的Thumbnail
	 */
	public static class GetDefaultThumbnail implements Runnable {
		private Drawable m_defaultDrawable;
		private Semaphore m_semp;
		private boolean m_square;
		
		public GetDefaultThumbnail(boolean square) {
			m_square = square;
			m_semp = new Semaphore(0);
		}
		
		public void run() {
			ActivityManager.Activity topActivity = ActivityManager.getInstance().getTopActivity();
			if (null != topActivity) {
				synchronized (this) {
					// square selects default_image_square instead of default_image.
					int drawableId = m_square ? R.drawable.default_image_square : R.drawable.default_image;
					m_defaultDrawable = topActivity.getResources().getDrawable(drawableId);
				}
			}
			m_semp.release();
		}
		
		public Drawable blockGet() {
			try {
				m_semp.acquire();
				synchronized (this) {
					return m_defaultDrawable;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				m_semp.release();
			}
			return null;
		}
	}
}
