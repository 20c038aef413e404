package com.meldaria.util.regex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RegexTest {

	private static List<String> all(RegexMatcher m) {
		List<String> found = new ArrayList<String>();
		while (m.find())
			found.add(m.group(1) + "@" + m.start());
		return found;
	}

	@Test
	void bothImplementationsMatchAlikeAndResetToTheNewInput() {
		for (String impl : new String[] { Regex.IMPL_JAVA, Regex.IMPL_RE2J }) {
			Regex r = Regex.compile("diff(day|hour)\\(", Pattern.CASE_INSENSITIVE, impl);
			RegexMatcher m = r.matcher("DIFFDAY(a) + diffhour(b)");
			assertEquals("[DAY@0, hour@13]", all(m).toString(), impl);
			assertEquals("x + y", r.matcher("diffday(x + diffhour(y").replaceAll(""), impl);
			m.reset("diffday(c)");
			assertEquals(1, all(m).size(), impl);
			m.reset();
			assertEquals(1, all(m).size(), impl);
		}
	}

	@Test
	void groupIterationAndPlainMatches() {
		StringBuilder seen = new StringBuilder();
		RegexUtils.groupIterate("\\$\\w+", "$a +\n$bc", (g, s, e) -> seen.append(g).append(s).append(e));
		assertEquals("$a02$bc58", seen.toString());
		assertEquals(2, RegexUtils.matcher("a.", "ab\nac", Pattern.DOTALL).size());
	}
}
