package org.garravio.core;

/**
 * thread local enabled context class holding the current executing job's information.
 * can be accessed in a scheduled method by using: ScheduledActionContext.getCurrent() for getting an
 * instance.
 *
 */
public class ScheduledActionContext {

  private SchedulerRuntime schedulerRuntime;
  private JobMetadata jobMetadata;
  private StringBuffer execInfo;

  private static ThreadLocal<ScheduledActionContext> current
      = new ThreadLocal<ScheduledActionContext>();

  /**
   * returns an instance of the current context object
   * which can be used to access/write scheduled information in an easy way.
   *
   * @return the context bound to the current thread, or null if none is bound.
   */
  public static ScheduledActionContext getCurrent() {
    return current.get();
  }

  /**
   * binds this context to the current thread.
   */
  public void registry() {
    // Replaces any context already bound to this thread; the earlier one is not restored by
    // unregistry.
    current.set(this);
  }

  /**
   * removes the context bound to the current thread.
   */
  public void unregistry() {
    // Clears the binding whichever context is bound, so pooled threads do not carry a finished
    // job's context into the next.
    current.remove();
  }

  public ScheduledActionContext(SchedulerRuntime schedulerRuntime, JobMetadata jobMetadata) {
    this.schedulerRuntime = schedulerRuntime;
    this.jobMetadata = jobMetadata;
  }

  /**
   * log any message to the
   * default output stream (console),
   * prefixed with the job description.
   *
   * @param msg message to log
   */
  public void log(String msg) {
    System.out.println("[job: " + jobMetadata.getDescription() + "] " + msg);
  }

  /**
   * returns the current scheduler runtime.
   *
   * @return the scheduler runtime.
   */
  public SchedulerRuntime getSchedulerRuntime() {
    return schedulerRuntime;
  }

  /**
   * returns the job metadata
   * for the current job.
   *
   * @return the job metadata.
   */
  public JobMetadata getJobMetadata() {
    return jobMetadata;
  }

  /**
   * append an execution information message
   * for the current execution.
   *
   * @param msg the message to be recorded for this execution.
   */
  public void info(String msg) {
    if (execInfo == null)
      execInfo = new StringBuffer();
    // Messages are joined with no separator; a caller wanting line breaks must include them in
    // msg.
    execInfo.append(msg);
  }

  public String getInfo() {
    // Returns null, not an empty string, when info was never called, so callers can tell "no info
    // recorded" apart from recorded messages.
    return execInfo == null ? null : execInfo.toString();
  }

}
