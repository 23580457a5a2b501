/*
 * Refreshes URL subscriptions in the background once they are due. schedule registers a periodic
 * job under JOB_ID that needs some network. When the system runs it, onStartJob reads whether the
 * active network is metered. A worker thread then picks the due subscriptions from the database
 * and hands each id to SubscriptionRepository.refreshSubscription with one shared callback. That
 * callback counts the answers down and reports the job finished after the last one; when nothing
 * is due, the job finishes at once.
 */
package com.cybetro.deepseeg.subscription.work;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.DeepseegSubscriptionEntity;
import com.cybetro.deepseeg.subscription.data.SubscriptionRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The background refresh the add screen promises: an hourly job, on any network, that fetches
 * again each URL subscription whose {@code updateIntervalHours} have passed since its last fetch.
 */
public class SubscriptionRefreshJobService extends JobService {

    /** Scheduling again under this id replaces the pending job. */
    public static final int JOB_ID = 0x5eeb;

    public static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SubscriptionRefreshJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(1))
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Read once, before the worker starts, and used for every subscription in this run;
        // wifiOnly subscriptions are skipped while it is true.
        boolean metered = getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
        SubscriptionRepository repository = new SubscriptionRepository(this);
        new Thread(() -> {
            long now = System.currentTimeMillis();
            List<Long> due = new ArrayList<>();
            for (DeepseegSubscriptionEntity sub : DeepseegDatabase.getInstance(this).subscriptionDao().getAllSubscriptions()) {
                // A subscription is due when it has a URL, its wifiOnly flag allows this network,
                // and it was either never fetched or its interval has passed; an
                // updateIntervalHours of 0 makes it due on every run.
                if (sub.url != null && !sub.url.isEmpty() && (!sub.wifiOnly || !metered)
                        && (sub.lastFetchedAt == null || now - sub.lastFetchedAt >= TimeUnit.HOURS.toMillis(sub.updateIntervalHours))) {
                    due.add(sub.id);
                }
            }
            if (due.isEmpty()) {
                jobFinished(params, false);
                return;
            }
            // Answers arrive on the main thread, so the count needs no lock.
            int[] left = {due.size()};
            SubscriptionRepository.RefreshCallback callback = new SubscriptionRepository.RefreshCallback() {
                @Override
                public void onSuccess(long subscriptionId, int nodeCount) {
                    Log.i("DeepseegSubscription", "background refresh: id=" + subscriptionId + ", nodes=" + nodeCount);
                    answered();
                }

                @Override
                public void onError(long subscriptionId, String message, Throwable throwable) {
                    Log.w("DeepseegSubscription", "background refresh failed: id=" + subscriptionId + ", error=" + message);
                    answered();
                }

                private void answered() {
                    if (--left[0] == 0) {
                        jobFinished(params, false);
                    }
                }
            };
            for (long id : due) {
                repository.refreshSubscription(id, callback);
            }
        }, "deepseeg-sub-refresh-job").start();
        // True keeps the job open after this returns, until one of the jobFinished calls made from
        // the worker or the callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The next periodic run fetches whatever is still due.
        return false;
    }
}
