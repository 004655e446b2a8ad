/*
 * Declares callbacks for the start, finish and error of an operation.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

public interface UpdateListener {
	public void onStart();
	public void onFinish();
	public void onError();
}
