package br.com.meldaria.util.branch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BranchUtilTest {

	@Test
	void versionsCompareByNumberThenBuild() throws Exception {
		assertEquals(-1, BranchUtil.compareVersion("3.9-10", "3.20-5", "-"));
		assertEquals(1, BranchUtil.compareVersion("3.20-118", "3.20-117", "-"));
		assertEquals(0, BranchUtil.compareVersion("4", "4.20", null));
		assertEquals(-1, BranchUtil.compareVersion("4", "4.20", null, true));
		assertEquals(1, BranchUtil.compareVersion("desenvolvimento-1", "9.9-1", "-"));
		assertEquals(-1, BranchUtil.compareVersion(null, "1.0", null));
		assertThrows(IllegalArgumentException.class, () -> BranchUtil.compareVersion("3.20", "3.21-1", "-"));
	}

	@Test
	void branchesCompareByOsThenBaseVersionThenBuild() throws Exception {
		SkwBranch b = SkwBranch.parse("1067406-3.21.1b10");
		assertEquals("1067406-3.21.1b10", b.toString());
		assertEquals("master", SkwBranch.parse("1067406-trunk").getVersaoBase());
		assertTrue(SkwBranch.parse("3.20-RCb5").isHomologBranch());
		assertEquals(-1, BranchUtil.compareVersion("1067406-3.9b1", "1067406-3.20b1", "-"));
		assertEquals(1, BranchUtil.compareVersion("1067407-3.9", "1067406-3.20b1", "-"));
		assertEquals(-1, BranchUtil.compareVersion("1067406-3.20", "1067406-3.20b2", "-"));
		assertEquals(0, BranchUtil.compareVersion("3.20-RC", "3.20-rc", "-"));
		assertEquals(-1, BranchUtil.compareVersion("3.9-DEVb7", "3.20-DEVb1", "-"));
		assertEquals(1, BranchUtil.compareVersion("1067406-3.20", "3.20-10", "-"));
	}
}
