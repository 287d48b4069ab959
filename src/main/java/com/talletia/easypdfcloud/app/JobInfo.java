/*
 * Snapshot of one workflow job's state, set once through the constructor and read through getters.
 * The conversion helper polls the client for it and repeats while getFinished is false. Once
 * finished, it downloads the output only when the status is Completed. Otherwise it reports the
 * first entry of the detail's error list, if there is one.
 */
package com.talletia.easypdfcloud.app;

public class JobInfo {

    //<editor-fold defaultstate="collapsed" desc="Nested types">
    public enum JobStatus {
        Unknown,
        Waiting,
        Completed,
        Failed,
        Cancelled
    }

    //</editor-fold>
    private final String jobId;
    private final String workflowId;
    private final boolean finished;
    private final JobStatus status;
    private final int progress;
    private final JobInfoDetail detail;

    public JobInfo(String jobId, String workflowId, boolean finished, JobStatus status, int progress, JobInfoDetail detail) {
        this.jobId = jobId;
        this.workflowId = workflowId;
        this.finished = finished;
        this.status = status;
        this.progress = progress;
        this.detail = detail;
    }

    public String getJobId() {
        return jobId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    /**
     * Finished is kept apart from status, and callers test it before they look at the status.
     */
    public boolean getFinished() {
        return finished;
    }

    public JobStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public JobInfoDetail getDetail() {
        return detail;
    }

}
