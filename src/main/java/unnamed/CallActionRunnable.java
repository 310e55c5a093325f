/*
 * Places a call to a number through a CallSessionHandler, splitting off any extension. The
 * CallActionCallback it passes reports the outcome back through the owner chain.
 */
package unnamed;

final class CallActionRunnable implements Runnable {

	CallRunnerHandler owner;
	private String phoneNumber;
	private CallSessionHandler callService;
	
	CallActionRunnable(CallRunnerHandler owner, String number, CallSessionHandler callService) {
		this.owner = owner;
		this.phoneNumber = number;
		this.callService = callService;
	}

	@Override
	public final void run() {
		ContactActions.log.info("Executing call action to {}", phoneNumber);
		// Semicolons become commas so that both act as extension separators. For example, if
		// normalizing gives "5551234;12", the result is "5551234,12", extDelim is 7 and ext is
		// ",12", keeping its comma.
		String effectiveNumber = NameFormatter.normalize(phoneNumber).replace(';', ',');
		// anything from the first ',' on is dialed as an extension
		int extDelim = effectiveNumber.indexOf(',');
		CallActionCallback response = new CallActionCallback(this);
		if (extDelim < 0) {
			// With no extension, the raw number is dialed, not the normalized one.
			this.callService.startCall(phoneNumber, null, response);
		} else {
			// baseNumber receives both the original number and the normalized part before the
			// separator.
			String baseNumber = NameFormatter.baseNumber(phoneNumber, effectiveNumber.substring(0, extDelim));
			final String ext = effectiveNumber.substring(extDelim);
			this.callService.startCall(baseNumber, ext, response);
		}
	}
}
