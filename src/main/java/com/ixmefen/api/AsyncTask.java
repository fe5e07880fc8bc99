/*
 * Wraps the platform android.os.AsyncTask so every task delivers its progress and outcome to the
 * TaskReceiver returned by getReceiver(). The constructor builds one private SystemAsyncTask. That
 * task forwards its callbacks to this class's overridable hooks: doInBackground runs on a worker
 * thread, and onProgress, onSucceeded or onFailed run on the UI thread. A null background result
 * is always reported as failure, so subclasses signal failure by returning null. doExecute passes
 * the single parameter to the platform task, and doCancel and isCanceled delegate to it.
 */
package com.ixmefen.api;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.utility.UIThreadTasks;

import java.security.InvalidParameterException;
import java.util.concurrent.RejectedExecutionException;

/**
 * 本类是对android系统的AsyncTask的简单封装，使得我们的应用程序网络Task能够统一管理。
 * 
 */
public class AsyncTask<Param,Progress,Result> extends Task{
	/**
	 * 调用android系统AsyncTask实现我们需要的功能
	 */
	private class SystemAsyncTask extends android.os.AsyncTask<Param, Progress, Result>{

		@Override
		protected void onCancelled() {
			AsyncTask.this.onCanceld();
		}

		@Override
		protected Result doInBackground(Param ...params ) {
			// When the receiver is already gone there is nobody to deliver to, so the task cancels
			// itself and returns null without doing the work.
			if( AsyncTask.this.getReceiver()==null ){
				AsyncTask.this.cancel();
			}else{
				try{
					// Only the first argument is used, because doExecute always starts the
					// platform task with exactly one parameter.
					return AsyncTask.this.doInBackground(params[0]);
				}catch(OutOfMemoryError oom){
					// On out-of-memory, a task that frees the top activity's images is posted to
					// the UI handler, and control falls through to return null.
					UIThreadTasks.FreeTopActivityAllImages task = new UIThreadTasks.FreeTopActivityAllImages(false);
	    			ActivityManager.getInstance().getHandler().post(task);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			AsyncTask.this.onProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Result result) {
			// This is where the null-means-failure rule is applied, so a subclass whose work
			// legitimately yields null is still reported through onFailed.
			if(result==null){
				AsyncTask.this.onFailed();
			}else{
				AsyncTask.this.onSucceeded(result);
			}
		}
        
		public void callPublishProgress(Progress ...values ){
			this.publishProgress(values);
		}
	}
	
	public AsyncTask(){
		m_AsyncTask = new SystemAsyncTask();
	}
	
	
	protected Result doInBackground(Param param){
		return null;
	}
	
	protected void onProgress(Progress progress){
		TaskReceiver receiver = getReceiver();
		// A missing receiver during progress cancels the task so the remaining background work can
		// stop early.
		if( receiver == null ){
			cancel();
		}else{
			receiver.onProgress(progress);
		}
	}
	
	public boolean isRunning(){
		return android.os.AsyncTask.Status.RUNNING == m_AsyncTask.getStatus();
	}
	protected void onCanceld(){
	}
	protected void onSucceeded(Result result){
		TaskReceiver receiver = getReceiver();
		if( receiver != null ){
			receiver.onSucceeded(result);
		}
	}
	protected void onFailed(){
		TaskReceiver receiver = getReceiver();
		if( receiver != null ){
			receiver.onFailed();
		}

	}
	
	protected String getClassName(){
		return "AsyncTask";
	}
	protected String getParamClassName(){
		return "Param";
	}

	private SystemAsyncTask m_AsyncTask;


	@Override
	protected  boolean doCancel(){
		return m_AsyncTask.cancel(true);
	}

	@Override
	protected  boolean isCanceled(){
		return m_AsyncTask.isCancelled();
	}

	/**
	 * Wraps the single value in the varargs call that the platform's protected publishProgress
	 * requires.
	 */
	protected final void publishProgress(Progress value){
		m_AsyncTask.callPublishProgress(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <P> void doExecute(P param) throws InvalidParameterException  {
    	final AsyncTask<Param,Progress,Result> task = this;
    	try{
    		// If the executor rejects the task, the failure is posted to the UI handler and
    		// reported to the receiver instead of being thrown to the caller.
    		m_AsyncTask.execute((Param)param);
    	}catch(RejectedExecutionException rej){
        	ActivityManager.getInstance().getHandler().post(new Runnable(){
        		public void run(){
        			TaskReceiver receiver = task.getReceiver();
        			if( receiver != null ){
        				receiver.onFailed();
        			}
        		}
        	});
    	}catch(ClassCastException cast){
    		// A parameter type mismatch becomes an InvalidParameterException whose message is
    		// built from the subclass's getClassName and getParamClassName.
    		throw new InvalidParameterException(getClassName()+" param class must be \""+getParamClassName()+"\"");
    	}
	}
}
