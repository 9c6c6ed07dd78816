/*
 * Creates jobs for the Evernote job library by tag: UserDoesNotRunAppJob.TAG yields a new instance
 * and any other tag yields null.
 */
package com.talnerix.meetcity.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MyJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case UserDoesNotRunAppJob.TAG:
                return new UserDoesNotRunAppJob();
            default:
                return null;
        }
    }
}
