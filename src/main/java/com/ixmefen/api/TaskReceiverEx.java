/*
 * Gives TaskReceiver typed progress and result hooks, turning a value of the wrong type into an
 * InvalidParameterException whose message names the expected class.
 */
package com.ixmefen.api;

import java.security.InvalidParameterException;

public abstract class TaskReceiverEx<Progress, Result> extends TaskReceiver
{
	protected String getClassName() { return "TaskReceiverEx"; }
	protected String getProgressClassName() { return "Progress"; }
	protected String getResultClassName() { return "Result"; }
	
	protected boolean doOnProgressNoThrow(Progress progress) { return true; }
	protected void doOnSucceededNoThrow(Result result) {}
	
	@Override
	protected <P> boolean doOnProgress(P progress) throws InvalidParameterException
	{
		try
		{
			// The cast to a type variable is unchecked here; a mismatch surfaces as a
			// ClassCastException when the subclass's typed override is invoked, still inside this
			// try.
			return doOnProgressNoThrow((Progress)progress);
		}
		catch(ClassCastException e)
		{
			throw new InvalidParameterException(getClassName() + " progress class must be \"" + getProgressClassName() + "\"");
		}
	}

	@Override
	protected <R> void doOnSucceeded(R result) throws InvalidParameterException
	{
		try
		{
			doOnSucceededNoThrow((Result)result);
		}
		catch(ClassCastException e)
		{
			throw new InvalidParameterException(getClassName() + " result class must be \"" + getResultClassName() + "\"");
		}
	}
}
