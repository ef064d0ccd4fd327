/*
 * Base for a unit of work that returns an R from execute, identified by a fixed token and carrying
 * an optional context. updateStatus records each status change and stamps times: Pending restarts
 * startTime, Running sets runStartTime, and either finished status fixes totalTime and
 * runningTime.
 */
package co.valvilio.core.async;

import co.valvilio.core.util.IContext;
import co.valvilio.core.util.Status;

public abstract class Task<R> extends ICallback<R>
{
    public final int token;

    public IContext context;

    public Status taskStatus;

    public long startTime;
    public long runStartTime;
    public long totalTime;
    public long runningTime;

    public Task(int token)
    {
        this(token, null);
    }

    public Task(int token, IContext context)
    {
        this.token = token;
        this.context = context;
        taskStatus = Status.Initialize;
        startTime = System.currentTimeMillis();
    }

    public abstract R execute();

    public IContext getContextSdk()
    {
        return context;
    }

    public Status getTaskStatus()
    {
        return taskStatus;
    }

    public int getToken()
    {
        return token;
    }

    public final long getTotalTime()
    {
        return totalTime;
    }

    public final long getRunningTime()
    {
        return runningTime;
    }

    public final void updateStatus(Status newStatus)
    {
        taskStatus = newStatus;
        long currentTime = System.currentTimeMillis();

        // Example: Pending at 1000 ms, Running at 1200 ms and finished at 1500 ms give totalTime
        // 500 and runningTime 300, so the statuses are expected in that order.
        if ((taskStatus == Status.FinishedSuccessfully) || (taskStatus == Status.FinishedWithError)) {
            totalTime = (currentTime - startTime);
            runningTime = (currentTime - runStartTime);
        } else if (taskStatus == Status.Pending) {
            startTime = currentTime;
        } else if (taskStatus == Status.Running) {
            runStartTime = currentTime;
        }
    }

    public void setContext(IContext context)
    {
        this.context = context;
    }
}
