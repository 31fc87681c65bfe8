/*
 * Runs a job from an AbstractTaskCommander on an AsyncTask and reports its stages to an optional
 * AbstractTaskCallback. executeAsync builds a fresh TaskLoader for each run and keeps it in mTask,
 * so cancelAsync and the onCancelled check act on the latest run only. The running and
 * asyncFinished flags are shared between the loader's callbacks and the gate in executeAsync.
 * running blocks a second run unless overrideRunning is set. asyncFinished, set only by a non-null
 * result, blocks repeats when oneTimeExecution is asked for.
 */
package BaseTask;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseTask<T> {
	
	public static abstract class AbstractTaskCallback<T> {

		public void onPreExecute() {

		}

		public void onTaskCanceled() {

		}

		public abstract void onPostExecute(T result);

	}

	public interface AbstractTaskCommander<T> {

		T executeAsync(Context context, Object... params);

	}
	
	abstract class TaskLoader extends AsyncTask<Object, Void, T> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			running = true;
			asyncFinished = false;
			if (mListener != null) {
				mListener.onPreExecute();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task started since in its place keeps running.
			if (mTask == this)
				running = false;
			if (mListener != null) {
				mListener.onTaskCanceled();
			}
		}

		@Override
		protected void onPostExecute(T result) {
			super.onPostExecute(result);
			running = false;
			// A null result, including the one returned when mCommander is null, leaves
			// asyncFinished false, so a one-time run may be tried again.
			if(result != null)
			{
				asyncFinished = true;
			}
			if (mListener != null) {
				mListener.onPostExecute(result);
			}
		}

		@Override
		protected abstract
		T doInBackground(Object... params);

	}
	
	private Context mContext;
	private AbstractTaskCommander<T> mCommander;
	private AbstractTaskCallback<T> mListener;
	private TaskLoader mTask;
	private boolean running = false, asyncFinished = false;
	
	public BaseTask(Context context,
			AbstractTaskCommander<T> commander) {
		mContext = context;
		mCommander = commander;
	}

	public void setTaskHelperCallback(AbstractTaskCallback<T> l) {
		mListener = l;
	}
	
	public void executeAsync(Object... params) {
		executeAsync(false, false, params);
	}
	
	public void executeAsync(boolean oneTimeExecution, boolean overrideRunning,
			Object... params) {
		// Equal to !oneTimeExecution || !asyncFinished; e.g. oneTimeExecution true after a
		// non-null result skips the run.
		if (
				(oneTimeExecution && !asyncFinished)
				|| !oneTimeExecution 
				) {
			// Equal to overrideRunning || !isRunning(), so without override a call made while a
			// run is in progress does nothing.
			if (
					
					overrideRunning 
					
					|| 
					
					(!overrideRunning && !isRunning())
				
					) {
				
				if (overrideRunning)
					cancelAsync();
				
				mTask = new TaskLoader()
				{

					@Override
					protected T doInBackground(Object... params) 
					{
						return mCommander == null ? null
								: mCommander.executeAsync(mContext, params);
					}
					
				};
				
				mTask.execute(params);
			}
		}
	}
	
	public void cancelAsync() {
		if( 
			mTask != null && 
			mTask.getStatus() != AsyncTask.Status.FINISHED
			)
		{
			mTask.cancel(true);
			running = false;
		}
	}
	
	public boolean isRunning() {
		return running;
	}
}
