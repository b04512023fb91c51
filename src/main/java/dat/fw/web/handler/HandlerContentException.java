/*
 * Checked exceptions a handler throws to end with a fixed outcome instead of returning normally:
 * an error, a redirect with its status and target URL, or a complete ready-made response.
 */
package dat.fw.web.handler;

import dat.fw.web.dispatch.Response;

public abstract class HandlerContentException extends Exception {
	
	public static class Error extends HandlerContentException {
		public final ResponseError error;
		public Error(ResponseError error) { this.error = error; }
	}
	
	public static class Redirect extends HandlerContentException {
		public final Response.Status status;
		public final String url;
		public Redirect(Response.Status status, String url) {
			this.status = status;
			this.url = url;
		}
	}
	
	public static class HCResponse extends HandlerContentException {
		public final Response response;
		public HCResponse(Response response) { this.response = response; }
	}
	
}
