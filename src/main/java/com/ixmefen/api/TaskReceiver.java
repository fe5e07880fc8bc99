/*
 * Receives a Task's lifecycle callbacks and stays registered with its activity while the task
 * runs. onBegin attaches it; cancellation, failure, success, or a progress callback returning
 * false detach it. Subclasses override the do methods, while these package-private wrappers handle
 * attaching and detaching.
 */
package com.ixmefen.api;

import com.ixmefen.app.ActivityManager;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public abstract class TaskReceiver
{
	private WeakReference<Task> m_taskReference;
	
	public abstract ActivityManager.Activity getActivity();
	
	public final Task getTask() { return null != m_taskReference ? m_taskReference.get() : null; }
	public final void cancelTask() { Task task = getTask(); if(null != task) task.cancel(); }
	
	/**
	 * getActivity must return non-null whenever these callbacks fire, since each one calls into
	 * it.
	 */
	final void onBegin(Task task) { m_taskReference = new WeakReference(task); getActivity().attachTaskReceiver(this); }
	final void onCanceled() { doOnCanceled(); getActivity().detachTaskReceiver(this); }
	final <Progress> boolean onProgress(Progress progress) throws InvalidParameterException 
	{ boolean ret = doOnProgress(progress); if(!ret) getActivity().detachTaskReceiver(this); return ret; }
	final <Result> void onSucceeded(Result result) throws InvalidParameterException 
	{ doOnSucceeded(result); getActivity().detachTaskReceiver(this); }
	final void onFailed() { doOnFailed(); getActivity().detachTaskReceiver(this); }
	
	protected void doOnCanceled() {}
	protected <Progress> boolean doOnProgress(Progress progress) throws InvalidParameterException { return true; }
	protected <Result> void doOnSucceeded(Result result) throws InvalidParameterException {}
	protected void doOnFailed() {}
}
