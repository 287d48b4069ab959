package com.talletia.easypdfcloud.app;

/**
 * Unchecked, like the other exceptions of this client: a job that could not be run.
 */
@SuppressWarnings("serial")
public class JobExecutionException extends RuntimeException {
}
