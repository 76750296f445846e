package ftp_client;

import java.util.ArrayList;

public class Scheduler {

	ArrayList<Task> tasks;
	public boolean autoStart;
	
	/**
	 * Counts tasks started through startTask and is decremented by taskFinished.
	 */
	private int nb_task;

	public int getNbWorkingTask(){
		return nb_task;
	}

	public int max_tasks=2;

	//CONSTRUCTOR---------------------------------------------
	public Scheduler(){
		tasks 		= new ArrayList<Task>();
		autoStart	= false;
		nb_task		= 0;
	}

	//MODIFERS-----------------------------------------------------
	public boolean isWorking(){
		if (nb_task>0)
			return true;

		return false;
	}
	
	public synchronized void addTask(Task tsk){
		tasks.add(tsk);
		Start();
	}

	public synchronized void removeTask(Task tsk){
		if (tsk==null)
			return;

		stopTask(tsk);
		if(!tsk.isDisposed())
			tsk.Dispose();
		try {
			tasks.remove(tsk);
		} catch (Exception e) {}
	}

	public synchronized void removeAll(){
		try {
			// Iterates over a copy because Dispose calls removeTask, which removes from tasks
			// during the loop.
			for(Task tsk : new ArrayList<Task>(tasks)){
				stopTask(tsk);
				if(!tsk.isDisposed())
					tsk.Dispose();
			}
			
			tasks.clear();
		} catch (Exception ex){
			tasks =new ArrayList<Task>();
		}
	}

	/**
	 * Starts a task
	 */
	public void startTask(Task tsk){
		startTask(tsk,true);
	}

	/**
	 * Starts a task
	 * @param force if force is false and scheduler full, we only set the task to be started automatically
	 */
	public synchronized void startTask(Task tsk,boolean force){

		// A forced start clears auto, so getNextTask will not pick the task again. A non-forced
		// start marks it for automatic launch.
		tsk.setAuto(!force);

		// A forced start ignores max_tasks, so nb_task can exceed it.
		if ((force || nb_task<max_tasks) && tsk.Start())
			nb_task++;
	}

	/**
	 * Stops a task
	 */
	public static void stopTask(Task tsk){
		tsk.setAuto(false);
		tsk.Stop();
	}

	/**
	 * Starts the scheduler
	 */
	public synchronized void Start() {
		if (!autoStart)
			return;

		Task tsk;

		// Runs only when autoStart is set, and stops when all slots are used or no eligible task
		// is left.
		while (nb_task< max_tasks && (tsk=getNextTask())!=null){
			startTask(tsk, false);
		}
	}

	/**
	 * stops the scheduler
	 */
	public synchronized void Stop(){
		for(Task tsk : tasks)
			stopTask(tsk);
	}

	/**
	 * get the next Task to start. Returns null if no more tasks to be started
	 * @return the next Task to be started. Null if there are no more tasks to be started.
	 */
	synchronized Task getNextTask(){
		for(Task tsk : tasks)
			if(!tsk.isWorking() && !tsk.isDisposed() && !tsk.isAborted() && !tsk.isFinished() && tsk.getAuto())
				return tsk;

		return null;
	}


	/**
	 * Marks the given task as unAborted, and launch next task
	 * @param tsk the task to unabort
	 */
	public static void unAbort(Task tsk){
		tsk.unAbort();
	}

	/**
	 * Called from the task's worker thread after every run, stopped or not, to free the slot and
	 * launch the next task.
	 */
	public synchronized void taskFinished(Task tsk){
		nb_task--;

		Start();
	}
}
