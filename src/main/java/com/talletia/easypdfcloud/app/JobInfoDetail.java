/*
 * Holds a job's error list; the conversion helper reports only its first entry.
 */
package com.talletia.easypdfcloud.app;

import java.util.List;

public class JobInfoDetail {

    private final List<JobError> errors;

    public JobInfoDetail(List<JobError> errors) {
        this.errors = errors;
    }

    public List<JobError> getErrors() {
        return errors;
    }

}
