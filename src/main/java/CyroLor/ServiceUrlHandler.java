package CyroLor;

public class ServiceUrlHandler implements ProgressListener, SoapCall {
	private CallContext context;

	@Override
	public void execute(CallContext context) throws SfException {
		// The context is stored so that handleResponse can use it later. This makes one instance
		// serve one call at a time.
		this.context = context;
		context.send(new ServiceUrlRequest(), context.getParameters(), this);
	}

	@Override
	public void handleResponse(RecordMap responseParams) throws SfException {
		// The response url is copied into the current record and committed as one row.
		context.getRecord().put("url", responseParams.get("url"));
		context.commitRow();
	}

	@Override
	public String getResponsePath() {
		return null;
	}
}
