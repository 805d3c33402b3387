// Stand-in for the host platform (kd.bos): the result of an operation: success, its rows, no errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds;

	public OperationResult(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public boolean isSuccess() {
		return true;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<Object> getAllErrorOrValidateInfo() {
		return new ArrayList<>();
	}
}
