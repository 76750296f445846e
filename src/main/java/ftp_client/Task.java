package ftp_client;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A unit of work run on its own thread. Subclasses implement doWork, poll hasToStop and set
 * stopped when they quit early.
 */
public abstract class Task {

	Scheduler scheduler;
	
	protected boolean aborted, stopped,finished;
	
	/** whether the task has to start when there is some place in scheduler */
	private boolean auto;
	/** whether the task has been asked to stop */
	private boolean hasToStop;
	/** whether the task is being processed */
	private boolean working;
	/**
	 * unAbort resets ExceptionCount to 0.
	 */
	int ExceptionCount,MaxExceptionCount;
	
	/** whether the task is disposed */
	private boolean _isDisposed;
	
	/** numbers of bytes sent and file size */
	protected long bytesSent, fileSize;
	protected String srcFile, dstFile, rmtPath;

	public Scheduler getScheduler(){
		return scheduler;			
	}

	//GETTERS------------------------------------
	public boolean isAborted(){
		return aborted;
	}
	public boolean hasStopped(){
		return stopped;
	}
	public boolean isFinished(){
		return finished;
	}
	
	/**
	 * read or set the automatic property
	 * @param auto if auto (automatic), the scheduler will launch the task when some place availlable
	 */
	public void setAuto(boolean auto){
		if (this.auto==auto)
			return;
		this.auto=auto;
		hasToStop=false;
		
		fireAutomaticListener(this,auto);
		
		// Setting auto to true can launch this task immediately if the scheduler has a free slot.
		scheduler.Start();
	}
	
	public boolean getAuto(){
		return auto;
	}
	
	/**
	 * asks the working task to stop
	 */
	public void Stop(){
		// Only a running task that is not already stopping reacts. This only raises the flag, and
		// doWork has to notice it.
		if (hasToStop || stopped || finished || aborted || !working)
			return;

		hasToStop=true;
		fireStoppingListener(this);
	}
	
	/**
	 * find if the task has to be stopped asap
	 * @return . set to true when task has to stop
	 */
	public boolean hasToStop(){
		return hasToStop;
	}
	
	/**
	 * find if the task is currently working
	 * @return isWorking
	 */
	public boolean isWorking(){
		return working;
	}

	/**
	 * find if the task is disposed
	 * @return true if the task is disposed
	 */
	public boolean isDisposed(){
		return _isDisposed;
	}
	
	public String getSrcFile(){
		return srcFile;
	}
	
	public String getdstFile(){
		return dstFile;
	}
	
	public String getrmtPath(){
		return rmtPath;
	}
	
	public long getTotalBytesSent(){
		return bytesSent;
	}
	
	public long getFileSize(){
		return fileSize;
	}
	public double getProgress(){
		// Equal values, including both zero, report 1.0 so an empty file does not give 0/0.
		if (fileSize==bytesSent)
			return 1.0;
		return (((double)bytesSent)/fileSize);
	}

	/**
	 * Constructor, registers the task in the scheduler
	 * @param scheduler the scheduler, must not be null
	 * @throws Exception if scheduler is null
	 */
	public Task(Scheduler scheduler) throws Exception {
		
		if (scheduler==null)
			throw new Exception("Scheduler null");

		this.scheduler=scheduler;
		finished=false;
		stopped=false;
		_isDisposed=false;
		aborted=false;
		working=false;
		
		hasToStop=false;

		ExceptionCount=0;
		MaxExceptionCount=3;
		
		auto=false;

		// Registration triggers scheduler.Start, but auto is still false here, so the task is not
		// launched yet.
		this.scheduler.addTask(this);
	}

	@Override
	public void finalize(){
		Dispose();
	}

	public void Dispose(){
		if (_isDisposed)
			return;

		// The flag is set before removeTask, because removeTask calls Dispose again on tasks that
		// are not yet disposed.
		_isDisposed=true;
		scheduler.removeTask(this);
		
		fireDisposedListener(this);
	}


	/**
	 * sets the task.aborted to false, and reset Exceptioncount to 0,
	 * and fire a TaskUnabortedEvent. Then launches the new task
	 */
	public void unAbort(){
		if(!aborted)
			return;
		aborted=false;
		ExceptionCount=0;
		fireUnabortedListener(this);
		scheduler.Start();
	}

	/**
	 * Starts the task
	 * @return true if the task has been started
	 */
	public synchronized boolean Start(){
		// Synchronized on the task, so two concurrent calls cannot both launch a worker.
		if(aborted || working || _isDisposed || finished)
			return false;

		hasToStop=false;
		// working is set before the thread starts, so getNextTask cannot pick the task twice.
		workBegin();

		new Thread(){
			public void run() {
				doWork();
				if(stopped)
					fireStoppedListener(Task.this);
				// A run that was not stopped disposes the task, removing it from the scheduler,
				// and then marks it finished. A stopped task stays listed so it can be restarted.
				workEnd(!stopped);
			}
		}.start();
		return true;
	}

	protected abstract void doWork();


	/**
	 * marks the task as working and notifies the listeners
	 */
	private void workBegin(){
		working=true;
		fireStartedListener(this);
	}

	/**
	 * Takes in charge the end of the task job :
	 * disposes the task if needed, notifies the scheduler,
	 * and marks the task as finished if it was not stopped
	 */
	private void workEnd(boolean dispose){
		working=false;
		if (dispose)
			Dispose();
		scheduler.taskFinished(this);
		if (!stopped){
			finished=true;
			fireFinishedListener(this);
		}
	}

	

	//EVENT MANAGEMENT---------------------------------------------------------------------
	public interface TaskListener {
		public void Disposed(Task who);
		public void Started(Task who);
		public void Stopped(Task who);
		public void Stopping(Task who);
		public void Finished(Task who);
		public void Aborted(Task who);
		public void Unaborted(Task who);
		public void Automatic(Task who,boolean auto);
	}

	/**
	 * Listeners run on the thread that fires the event, which is the worker thread for Stopped,
	 * Finished and end-of-run Disposed.
	 */
	private final Collection<TaskListener> taskListeners = new ArrayList<TaskListener>();
	
	protected void fireAutomaticListener(Task who, boolean auto) {
		for (TaskListener listener : taskListeners) {
			listener.Automatic(who, auto);
		}
	}
	
	protected void fireAbortedListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Aborted(who);
		}
	}
	
	protected void fireUnabortedListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Unaborted(who);
		}
	}
	
	protected void fireStoppedListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Stopped(who);
		}
	}

	protected void fireDisposedListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Disposed(who);
		}
	}

	protected void fireStoppingListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Stopping(who);
		}
	}
	
	protected void fireFinishedListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Finished(who);
		}
	}
	
	protected void fireStartedListener(Task who) {
		for (TaskListener listener : taskListeners) {
			listener.Started(who);
		}
	}
	public void addTaskListener(TaskListener listener) {
		taskListeners.add(listener);
	}

	public void removeTaskListener(TaskListener listener) {
		taskListeners.remove(listener);
	}

}
