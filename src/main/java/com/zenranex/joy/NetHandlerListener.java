/*
 * Receives each server request's outcome as a success flag. Bind also gets the answer data and
 * bind type, the pay calls get their transaction, and the leak check gets a list of transactions.
 */
package com.zenranex.joy;

import java.util.List;

/**
 * Results of the platform server requests that NetHandler makes.
 */
public interface NetHandlerListener {
	void onNetInitFinished(boolean flag);

	void onNetLoginFinished(boolean flag);

	void onNetBindFinished(boolean flag, String data, int bindType);

	void onNetLogOutFinished(boolean flag);

	void onNetGooglePayOrderFinished(boolean flag, TransInf trans);

	void onNetVerifyGooglePayFinished(boolean flag, TransInf trans);

	void onNetVerifyLeakGooglePayFinished(List<TransInf> trans);
}
