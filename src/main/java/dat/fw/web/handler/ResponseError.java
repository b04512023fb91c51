/*
 * Error outcomes a handler can report, each tied to an HTTP status: a shared Not Found value,
 * Method Not Allowed carrying the request method, and Internal Server Error carrying the
 * exception. toString gives a readable message, e.g. "Method PUT Not Allowed".
 */
package dat.fw.web.handler;

import dat.fw.web.dispatch.Response;

public abstract class ResponseError {

	public abstract Response.Status getStatus();
	
	/**
	 * A single shared instance, so it can be compared by identity.
	 */
	public static final ResponseError NotFound = new ResponseError() {
		public Response.Status getStatus() { return Response.Status.NOT_FOUND; }
		public String toString() { return "Not Found"; }
	};

	public static class BadMethod extends ResponseError {
		public final String method;
		public BadMethod(String method) {
			this.method = method;
		}
		public Response.Status getStatus() { return Response.Status.METHOD_NOT_ALLOWED; }
		public String toString() { return "Method " + method + " Not Allowed"; }
	}
	
	public static class InternalError extends ResponseError {
		public final Exception exception;
		public InternalError(Exception e) { this.exception = e; }
		public Response.Status getStatus() { return Response.Status.INTERNAL_SERVER_ERROR; }
		public String toString() { return "Internal Server Error: " + exception; }
	}
}
