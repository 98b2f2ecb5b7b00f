/* Stand-in for iFlytek's speech SDK (its service can't be reached from here): a result in the
 * service's JSON. */
package com.iflytek.cloud;

public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
