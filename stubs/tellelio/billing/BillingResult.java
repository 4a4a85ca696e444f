// Stand-in for the in-app billing result of the private tellelio.billing library, which is not
// available here: whether a billing call succeeded, with a message.
package tellelio.billing;

public class BillingResult {
	private final boolean success;
	private final String message;

	BillingResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getMessage() {
		return message;
	}
}
