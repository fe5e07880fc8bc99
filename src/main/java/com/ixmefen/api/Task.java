/*
 * Base of a cancellable job that reports to a TaskReceiver held only weakly, so the task does not
 * keep the receiver alive.
 */
package com.ixmefen.api;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public abstract class Task
{
	private WeakReference<TaskReceiver> m_receiverReference;
	
	protected abstract <Param> void doExecute(Param param) throws InvalidParameterException;
	protected abstract boolean doCancel();
	protected abstract boolean isCanceled();
	
	public synchronized final TaskReceiver getReceiver()
	{
		return null != m_receiverReference ? m_receiverReference.get(): null;
	}
	
	public final <Param> void execute(TaskReceiver receiver, Param param) throws InvalidParameterException
	{
		m_receiverReference = new WeakReference(receiver);
		
		// The subclass starts its work before the receiver is told the task has begun.
		doExecute(param);
		
		receiver.onBegin(this);
	}
	
	public final boolean cancel()
	{
		if(!isCanceled())
		{
			// Returns doCancel's result; once isCanceled reports true, later calls return false
			// without notifying anyone.
			boolean isFirstCancel = doCancel();
			
			TaskReceiver receiver = getReceiver();
			if(null != receiver) receiver.onCanceled();
			
			return isFirstCancel;
		}
		
		return false;
	}
}
