/*
 * Describes one error that a job reported, as five strings, and parses such errors from job JSON.
 * The static getJobErrors overloads walk a job's "detail" then "errors" array and build one
 * JobError per entry through the JSONObject constructor.
 */
package com.talletia.easypdfcloud.app;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobError {

	private final String taskName;
	private final String fileName;
	private final String message;
	private final String detail;
	private final String extraDetail;

	/**
	 * Returns an empty array, never null, when the job has no "detail" or its detail has no
	 * "errors". getJSONObject and getJSONArray throw JSONException if those keys hold the wrong
	 * type.
	 */
	public static JobError[] getJobErrors(JSONObject job) throws JSONException {
		JobError[] errors = null;

		if(job.has("detail")) {
			JSONObject detail = job.getJSONObject("detail");
			if (detail.has("errors")) {
				JSONArray array = detail.getJSONArray("errors");
				errors = getJobErrors(array);
			}
		}

		if(errors == null) {
			errors = new JobError[0];
		}

		return errors;
	}

	/**
	 * Keeps the array's order and throws JSONException if any entry is not a JSON object.
	 */
	public static JobError[] getJobErrors(JSONArray array) throws JSONException {
		ArrayList<JobError> list = new ArrayList<JobError>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.getJSONObject(i);
			JobError err = new JobError(obj);
			list.add(err);
		}

		JobError[] errors = new JobError[list.size()];
		list.toArray(errors);

		return errors;

	}

	/**
	 * optString without a default gives an empty string for a missing key, so no field ends up
	 * null.
	 */
	public JobError(JSONObject obj) {
		this.taskName = obj.optString("taskName");
		this.fileName = obj.optString("fileName");
		this.message = obj.optString("message");
		this.detail = obj.optString("detail");
		this.extraDetail = obj.optString("extraDetail");
	}

	public JobError(String taskName, String fileName, String message, String detail, String extraDetail) {
		this.taskName = taskName;
		this.fileName = fileName;
		this.message = message;
		this.detail = detail;
		this.extraDetail = extraDetail;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns the same detail field as getDetail.
	 */
	public String getDtail() {
		return detail;
	}

	public String getExtraDetail() {
		return extraDetail;
	}

	public void println() {
	}

	public String getDetail() {
		return detail;
	}
}
