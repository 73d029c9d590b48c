package CyroLor;

public class ServiceUrlHandler implements ProgressListener, SoapCall {
	private RequestContext context;

	@Override
	public void execute(RequestContext context) throws SfException {
		// The context is stored so that handleResult can use it later. This makes one instance
		// serve one call at a time.
		this.context = context;
		context.runCommand(new ServiceUrlRequest(), context.inputs(), this);
	}

	@Override
	public void handleResult(RecordMap responseParams) throws SfException {
		// The response url is copied into the current record and committed as one row.
		context.records().put("url", responseParams.get("url"));
		context.markDone();
	}

	@Override
	public String getName() {
		return null;
	}
}
