/*
 * Job service for the periodic wakeup job. Each run only logs, marks itself finished and returns
 * false, so no work continues in the background.
 */
package com.tencent.supernba2024;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class WakeupJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("JobScheduler", "start job wakeup");
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("JobScheduler", "stop job wakeup");
        return false;
    }
}
