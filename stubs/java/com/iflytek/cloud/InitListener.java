/* Stand-in for iFlytek's speech SDK (its service can't be reached from here): the init listener. */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
