// Host shell: the start. Reads commands, one a line, from a file or typed, and plays the host's part for each.
package host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Commands: open FORM [PK] [KEY=VALUE...], list FORM, show, set FIELD VALUE (an entry field as ENTRY.FIELD#ROW),
 * new ENTRY, f7 FIELD PK, detail FIELD, op KEY, click KEY, cell ENTRY.FIELD#ROW, dbl ENTRY.FIELD#ROW, select PK...,
 * link PK, yes, no, close [KEY=VALUE...], wait, # comment.
 */
public class Shell {
	private static final Pattern TOKEN = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");

	public static void main(String[] args) throws Exception {
		try (Reader in = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in)) {
			new BufferedReader(in).lines().forEach(Shell::exec);
		}
	}

	public static void exec(String line) {
		Host.print("> " + line);
		List<String> t = new ArrayList<>();
		Matcher m = TOKEN.matcher(line.trim());
		while (m.find()) {
			t.add(m.group().replace("\"", ""));
		}
		if (t.isEmpty() || t.get(0).startsWith("#")) {
			return;
		}
		try {
			run(t, Host.top());
		} catch (Exception e) {
			Host.print("error: " + StringUtil.getMessage(e));
		}
	}

	private static void run(List<String> t, Form top) {
		String arg = t.size() > 1 ? t.get(1) : null;
		String[] spec = arg == null ? null : arg.split("[.#]");
		int row = spec != null && spec.length == 3 ? Integer.parseInt(spec[2]) : -1;
		String field = spec == null ? null : spec.length == 3 ? spec[1] : arg;
		if (Set.of("set", "new").contains(t.get(0)) && top.param.getStatus() == OperationStatus.VIEW) {
			Host.print("refused: " + top.param.getFormId() + " is open read-only");
			return;
		}
		switch (t.get(0)) {
		case "open" -> {
			BillShowParameter b = new BillShowParameter();
			b.setFormId(arg);
			if (t.size() > 2 && !t.get(2).contains("=")) {
				b.setPkId(D.l(t.get(2)));
			}
			b.setCustomParams(params(t));
			Host.open(b, null);
		}
		case "list" -> {
			ListShowParameter l = new ListShowParameter();
			l.setFormId(arg);
			l.setBillFormId(arg);
			Host.open(l, null);
		}
		case "show" -> top.show();
		case "set" -> top.model.setValue(field, t.size() > 2 ? String.join(" ", t.subList(2, t.size())) : null, row);
		case "new" -> Host.print("row " + (top.model.getEntryEntity(arg).addNew().getInt("seq") - 1));
		case "f7" -> top.f7(field, row, D.l(t.get(2)));
		case "detail" -> top.detail(arg);
		case "op" -> top.op(arg);
		case "click" -> top.click(arg);
		case "cell", "dbl" -> top.cell(spec[0], spec[1], row, "dbl".equals(t.get(0)));
		case "select" -> {
			top.selected.clear();
			t.subList(1, t.size()).forEach(pk -> top.selected.add(new ListSelectedRow(D.l(pk))));
		}
		case "link" -> top.link(D.l(arg));
		case "yes", "no" -> Host.answer("yes".equals(t.get(0)) ? MessageBoxResult.Yes : MessageBoxResult.No);
		case "close" -> {
			Map<String, Object> data = params(t);
			if (top.returnData == null && !data.isEmpty()) {
				top.returnData = data;
			}
			top.close();
		}
		case "wait" -> {
			TaskManager.awaitAll();
			JobEngine.awaitAll();
			Host.print("all jobs ended");
		}
		default -> Host.print("unknown command");
		}
	}

	private static Map<String, Object> params(List<String> t) {
		Map<String, Object> p = new HashMap<>();
		t.stream().filter(s -> s.contains("=")).forEach(s -> p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1)));
		return p;
	}
}
