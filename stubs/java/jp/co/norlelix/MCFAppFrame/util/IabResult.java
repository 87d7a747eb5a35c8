/*
 * Stand-in for the in-app billing helper's result (the store client is not part of this project):
 * a store response code and its message. Response 0 is success.
 */
package jp.co.norlelix.MCFAppFrame.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	@Override
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
