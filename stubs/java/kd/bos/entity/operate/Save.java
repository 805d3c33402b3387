// Stand-in for the host platform (kd.bos): an operation of kind save.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {
	public Save(String operateKey) {
		super(operateKey);
	}
}
