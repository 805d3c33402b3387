/*
 * Checks how TableCopyJob.where turns filter rows into SQL with bound values and joins the result
 * with a free condition.
 */
package kd.isc.dbc.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableCopyJobTest {

	@Test
	void filterBecomesSqlJoinedWithDefineCondition() {
		String filter = "[{\"left_bracket\":\"(\",\"column\":\"A\",\"compare\":\"EQ\",\"value_fixed\":\"1\",\"link\":\"OR\"},"
				+ "{\"column\":\"B\",\"compare\":\"IS_NULL\",\"value_fixed\":\"\",\"right_bracket\":\")\",\"link\":\"AND\"},"
				+ "{\"column\":\"C\",\"compare\":\"LIKE\",\"value_fixed\":\"x%\",\"link\":\"\"}]";
		List<Object> args = new ArrayList<>();
		// The first row's OR joins B, the second row's AND joins C, and the last row's blank link
		// goes unused. The whole filter is bracketed before OR joins D > 0.
		assertEquals("((A = ? OR B is null) AND C like ?) OR (D > 0)", TableCopyJob.where(filter, "D > 0", "OR", args));
		// Only the EQ and LIKE values are bound; IS_NULL adds none.
		assertEquals(List.of("1", "x%"), args);
		assertEquals("(A = ? OR B is null) AND C like ?", TableCopyJob.where(filter, null, null, new ArrayList<>()));
		assertEquals("D > 0", TableCopyJob.where("", "D > 0", null, new ArrayList<>()));
		// No filter and no define give null, so a copy takes the whole table.
		assertNull(TableCopyJob.where(null, null, null, new ArrayList<>()));
	}
}
