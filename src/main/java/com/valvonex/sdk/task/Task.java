package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.util.Logger2;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract class representing a unit of work that will execute asynchronously and publish its
 * result.
 */
public abstract class Task<T> implements Task2<T> {

  /**
   * Upper bound on each wait in waitForResult, so the null check is repeated at least this often
   * even if a notify is missed.
   */
  private static final long RESULT_POLLING_DURATION = 250L;
  private String name;
  private TaskListener taskListener;
  /**
   * Default of 3000 ms, used unless withTimeout is called before run.
   */
  private long timeout = 3000;
  private Timer timeoutTimer = new Timer();
  private TaskResult taskResult = null;
  private final Object taskResultLock = new Object();

  /**
   * Construct a task with a name.
   *
   * @param name name of the task
   */
  public Task(String name) {
    this.name = name;
  }

  /**
   * Set the timeout period after which the task will time out and not be allowed to run any longer.
   *
   * @param timeout timeout period in milliseconds
   * @return this task instance
   */
  public Task2<T> withTimeout(long timeout) {
    this.timeout = timeout;
    return this;
  }

  /**
   * Attach a task listener so that this class can be notified when a task result becomes available.
   *
   * @param taskListener Listener to notify when task result becomes available
   * @return this task instance
   */
  @Override
  public Task2<T> withListener(TaskListener taskListener) {
    this.taskListener = taskListener;
    return this;
  }

  /** Launch the task's {@code doWork} on a thread and start a timer to time out the task. */
  @Override
  public Task2<T> run() {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  doWork();
                } catch (SdkException se) {
                  setResult(TaskResult.failure(se.reason, se.getMessage()));
                } catch (Throwable t) {
                  t.printStackTrace();
                  setResult(
                      TaskResult.failure(
                          Reason.UNKNOWN,
                          "Exception executing doWork() on task "
                              + name
                              + ": "
                              + t.toString()));
                }
              }
            })
        .start();
    // The timer is null only after destroy, so calling run after destroy starts the work with no
    // timeout.
    if (timeoutTimer != null) {
      timeoutTimer.schedule(
          new TimerTask() {
            @Override
            public void run() {
              final TaskResult timedOutResult =
                  new TaskResult<T>(
                      TaskStatus.TIMED_OUT,
                      null,
                      Reason.TIMED_OUT,
                      "Task timed out after " + timeout + " millis");
              setResult(timedOutResult);
            }
          }, timeout);
    }
    return this;
  }

  /**
   * Block current thread till a task completed, failed or timed out
   *
   * @return task result
   */
  public TaskResult<T> waitForResult() {
    synchronized (taskResultLock) {
      // With no result ever set this wait never ends; the timeout timer is what normally
      // guarantees a result.
      while (taskResult == null) {
        try {
          taskResultLock.wait(RESULT_POLLING_DURATION);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
      // Interrupts are logged and the wait goes on, so this method cannot return without a result.
      return (TaskResult<T>) taskResult;
    }
  }

  public void cancel() {
    // Cancelling sets a pending result, which ends any wait and blocks any later success or
    // failure.
    setResult(TaskResult.pending());
  }

  /**
   * Set the result for a task.
   *
   * @param taskResult Task result
   */
  public void setResult(final TaskResult<T> taskResult) {
    synchronized (taskResultLock) {
      // Since only the first call gets past this check, the listener fires and waiters are woken
      // at most once per task.
      if (this.taskResult == null) {
        this.taskResult = taskResult;

        // notify listener of task result on a separate thread
        new Thread(
                new Runnable() {
                  @Override
                  public void run() {
                    // The listener runs on a new thread while holding the lock, so it cannot see
                    // the result change or be cleared part way through.
                    synchronized (taskResultLock) {
                      try {
                        if (taskListener != null) {
                          taskListener.onTaskResult(Task.this.taskResult);
                        }
                      } catch (Exception e) {
                        Logger2.error(
                            getClass().getName(),
                            "Exception calling onTaskResult() on task "
                                + name
                                + ": "
                                + e.toString());
                      }
                    }
                  }
                })
            .start();

        if (!taskResult.isSuccess()) {
          switch (taskResult.status) {
            case FAILURE:
              Logger2.warn(
                  getClass().getName(),
                  "Task "
                      + name
                      + " did not complete with reason "
                      + taskResult.reason
                      + " and message "
                      + taskResult.message);
              break;
            case TIMED_OUT:
              Logger2.warn(
                  getClass().getName(),
                  "Task " + name + " timed out after " + timeout + " millis");
              break;
          }
        }

        taskResultLock.notifyAll();
      }
    }
  }

  protected long getTimeout() {
    return timeout;
  }

  protected boolean hasResult() {
    synchronized (taskResultLock) {
      return taskResult != null;
    }
  }
  protected abstract void doWork() throws SdkException;

  protected void doDestroy() {}

  public final void destroy() {
    // A pending result is set first so that doWork, the timer and waiters all stop delivering
    // results.
    setResult(TaskResult.pending());

    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }

    try {
      doDestroy();
    } catch (Exception e) {
      Logger2.error(
          getClass().getName(), "Exception calling doDestroy() on task " + name + ": " + e.toString());
    }
    // The result and listener are cleared after a 500 ms delay, giving the listener thread started
    // by setResult time to read them.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(500);
                } catch (InterruptedException ie) {
                  ie.printStackTrace();
                }

                synchronized (taskResultLock) {
                  taskResult = null;
                  taskListener = null;
                }
              }
            })
        .start();
  }
}
