/*
 * Resets stored OAuth state from the request's token state. An expired token clears the access
 * token; a token that is not expired but revoked clears the refresh token instead. For the
 * CREDENTIALS token type, every ResettableStep in the chain is also reset. A step whose reset
 * fails is logged and the loop moves on, and the result is built with status 0.
 */
package CyroLor;

public class ResetOAuthOperation extends BaseOperation {

	@Override
	public Result execute() throws Exception {
		TokenState tokenState = request.getTokenState();
		ServiceContext sc = (ServiceContext) serviceContext;
		OAuthHandler oAuthHandler = sc.getOAuthHandler();
		if (oAuthHandler != null) {
			if(tokenState.isExpired())
				oAuthHandler.clearAccessToken();
			else if(tokenState.isRevoked())
				oAuthHandler.clearRefreshToken();
		}

		if (PlatformUtils.equalsIgnoreCase(tokenState.getType(), "CREDENTIALS")) {
			for (Step step = firstStep(); step != null; step = step.next()) {
				if (step instanceof ResettableStep) {
					try {
						((ResettableStep) step).resetOAuth();
						if (oAuthHandler != null && oAuthHandler instanceof OAuthCallbackHandler) {
							oAuthHandler.clearRefreshToken();
						}
					} catch (Exception e) {
						context.log(2, Log.GENERAL, Messages.format("Parameter: {0}", new Object[]{"ResetOAuth failed. Error:" + PlatformUtils.getMessage(e)}));
					}
				}
			}
		}
		return new Result.Builder(context, null)
				.setStatus(0)
				.build();
	}
}
