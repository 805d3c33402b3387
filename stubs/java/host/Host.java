// Host shell: plays the host platform's part: the open forms, the pending confirmation, and what the view shows.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;

public class Host {
	public static PrintStream out = System.out;
	static final List<Form> FORMS = new ArrayList<>();
	static ConfirmCallBackListener confirm;

	public static void print(String text) {
		out.println(text);
	}

	/** Waits for running tasks, then forgets the open forms, the jobs and every stored row but the preset ones. */
	public static void reset() {
		TaskManager.awaitAll();
		JobEngine.reset();
		Store.reset();
		FORMS.clear();
		confirm = null;
	}

	public static Form top() {
		return FORMS.isEmpty() ? null : FORMS.get(FORMS.size() - 1);
	}

	public static boolean isOpen(String formId, Object pk) {
		return FORMS.stream().anyMatch(f -> formId.equals(f.param.getFormId()) && f.param instanceof BillShowParameter
				&& D.l(((BillShowParameter) f.param).getPkId()) == D.l(pk));
	}

	/** Opens a form on top; its custom params arrive serialized, as the host hands them over. */
	public static Form open(FormShowParameter p, Form parent) {
		p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
		Form f = new Form(p, parent);
		FORMS.add(f);
		print("form " + f);
		f.open();
		return f;
	}

	static void confirm(ConfirmCallBackListener l) {
		confirm = l;
	}

	static void answer(MessageBoxResult result) {
		ConfirmCallBackListener l = confirm;
		confirm = null;
		if (l == null) {
			print("nothing to answer");
		} else {
			l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(l.getCallBackId(), result));
		}
	}
}
