/*
 * Stand-in for the job scheduler's runtime (outside host): the scheduler hands it to each job's
 * ScheduledActionContext; this project calls none of its members.
 */
package org.garravio.core;

public class SchedulerRuntime {
}
