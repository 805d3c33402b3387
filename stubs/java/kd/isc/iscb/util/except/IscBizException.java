// Stand-in for the integration base (kd.isc.iscb): a business error shown to the user.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
	public IscBizException(String message) {
		super(message);
	}
}
