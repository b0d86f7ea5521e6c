package com.alrivel.doweing.model2;

import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

/**
 * Private worker thread which manages the realm instance.
 */
public class RealmWorkerThread extends Thread implements Runnable {

  /**
   * Task queue.
   */
  private static final LinkedTransferQueue<RealmThreadTask> TASK_QUEUE = new LinkedTransferQueue<>();

  /**
   * Running threads with max count support.
   */
  private static final LinkedBlockingQueue<RealmWorkerThread> RUNNING_THREADS = new LinkedBlockingQueue<>(10);

  /**
   * The monitored realm object instances.
   */
  private ArrayList<RealmObjectHolder> syncItems = new ArrayList<>();

  /**
   * The task to run.
   */
  private RealmThreadTask task;

  /**
   * The realm instance.
   */
  private Realm realm;

  /**
   * Create realm worker thread to run specific task.
   *
   * @param task the task to run.
   */
  public RealmWorkerThread(RealmThreadTask task) {
    super("PLIThread");
    this.task = task;
  }

  /**
   * Get the bound realm instance.
   *
   * @return Realm instance.
   */
  Realm getRealm() {
    return this.realm;
  }

  /**
   * Add the monitored realm object. It will flush modifications of these objects when commit realm changes.
   *
   * @param holder - the realm object holder.
   */
  void addSyncItem(RealmObjectHolder holder) {
    this.syncItems.add(holder);
  }

  /**
   * Commit realm changes and run the callbacks returned by the holders.
   */
  void syncToRealm() {
    if (this.realm == null) {
      throw new IllegalStateException("syncToRealm must run in PLIThread");
    }
    else if (this.syncItems.size() > 0) {
      ArrayList<Runnable> uiTasks = new ArrayList<>();
      this.realm.beginTransaction();
      for (RealmObjectHolder holder : syncItems) {
        Runnable runnable = holder.flushTasks(this, realm);
        if (runnable != null) {
          uiTasks.add(runnable);
        }
      }
      this.realm.commitTransaction();
      syncItems.clear();
      for (Runnable runnable : uiTasks) {
        runnable.run();
      }
    }
  }

  @Override
  public void run() {
    Handler handler = null;
    try {

      // While get the task from task queue.
      while (true) {
        RealmThreadTask task = RealmWorkerThread.TASK_QUEUE.poll(5, TimeUnit.SECONDS);
        if (task == null) {
          break;
        }
        else if (this.realm == null) {
          this.realm = Realm.getDefaultInstance();
        }
        else {
          this.realm.refresh();
        }

        task.bindThread(this, this.realm);
        task.run();
        task.bindThread(null, null);

        // Sync realm changes if changed or triggered.
        syncToRealm();

        // Process UI pending task.
        final Runnable pendingTask = task.getPendingTask();
        if (pendingTask != null) {
          if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
          }
          handler.post(new Runnable() {
            @Override
            public void run() {
              RealmObserver.getRealm().refresh();
              pendingTask.run();
            }
          });
        }
      }
    }
    catch (InterruptedException e) {
      // Ignored.
    }
    if (this.realm != null) {
      this.realm.close();
      this.realm = null;
    }

    // Release one slot of the thread queue.
    RUNNING_THREADS.poll();

    // Check if any task remaining, create extra worker thread if possible.
    if (RUNNING_THREADS.isEmpty() && TASK_QUEUE.isEmpty() == false) {
      new RealmWorkerThread(null).start();
    }
  }

  @Override
  public synchronized void start() {
    // If this is new creating thread, try add new task to queue.
    if (this.task != null) {
      TASK_QUEUE.offer(this.task);
    }
    // If any task in queue and poll this thread into quota successfully, start this thread.
    if (TASK_QUEUE.isEmpty() == false && RUNNING_THREADS.offer(this)) {
      super.start();
    }
  }
}
