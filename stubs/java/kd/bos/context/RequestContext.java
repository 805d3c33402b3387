// Stand-in for the host platform (kd.bos): the request's user, the shell's user 1.
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return 1L;
	}
}
