/*
 * Parses branch names of two shapes into an OS number, a base version and an optional build, and
 * orders the results. parse tries the anchored, case-insensitive homologation form such as
 * "3.20-RCb5" first and falls back to the individual form such as "1067406-3.21.1b10", returning
 * null when neither matches. compareTo ranks by OS number, then base version, then build, so
 * homologation branches, which get OS number zero, sort before individual branches with a positive
 * one.
 */
package br.com.meldaria.util.branch;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkwBranch implements Comparable<SkwBranch> {
	/**
	 * Searched with find, so it may match inside a longer string; its groups are the name without
	 * build, the 6 to 10 digit OS number, the base version and the digits after "b".
	 */
	private static final Pattern INDIVIDUAL_NAME_PATTERN = Pattern.compile("((\\d{6,10})-(trunk|desenvolvimento|master|\\d+\\.\\d+(?:\\.\\d+)?(?:-RC|-DEV|-HOMOLOG)?))(?:b(\\d+))?");
	private static final Pattern HOMOLOG_NAME_PATTERN = Pattern.compile("^((?:\\d+\\.\\d+)-(?:RC|DEV|HOMOLOG))(?:b(\\d+)?)?$",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);	
	
	private String nome;
	@Deprecated
	private String versaoBase;
	private BigDecimal numOs;
	private BigDecimal build;

	private boolean homologBranch;
	

	SkwBranch() {

	}

	/**
	 * Builds the name as the OS number, a dash and the base version, so 1067406 and "3.20" give
	 * "1067406-3.20"; build stays null and the homologation flag stays false.
	 */
	public SkwBranch(BigDecimal numOs, String versaoBase) {
		StringBuilder stb = new StringBuilder();
		stb.append(numOs);
		stb.append("-");
		stb.append(versaoBase);
		this.nome = stb.toString();
		this.numOs = numOs;
		this.versaoBase = versaoBase;
	}

	public static SkwBranch parse(String branchName) {
		if(branchName == null)
			return null;
		
		branchName = branchName.trim();
		
		SkwBranch branch = null;
		

		
		if ((branch = parseHomologationBranch(branchName)) == null) {
			// branch de OS
			branch = parseIndividualBranch(branchName);
		} else {
			branch.homologBranch = true;
		}

		return branch;
	}

	private static SkwBranch parseHomologationBranch(String branchName) {
		Matcher matcher = HOMOLOG_NAME_PATTERN.matcher(branchName);
		
		if (!matcher.find()) {
			return null;
		}
		
		SkwBranch skwBranch = new SkwBranch();
		skwBranch.nome = matcher.group(1);
		// Name and base version both hold the full "3.20-RC" text, and a trailing "b" with no
		// digits leaves build null.
		skwBranch.versaoBase = matcher.group(1);
		skwBranch.numOs = BigDecimal.ZERO;
		if(matcher.group(2) != null)
			skwBranch.build = new BigDecimal(matcher.group(2));
		return skwBranch;
		

	}

	private static SkwBranch parseIndividualBranch(String branchName) {
		
		Matcher matcher = INDIVIDUAL_NAME_PATTERN.matcher(branchName);		
		if (!matcher.find()) {
			return null;
		}
		
		SkwBranch skwBranch = new SkwBranch();
		skwBranch.nome = matcher.group(1);
		if (matcher.group(2) != null)
			skwBranch.numOs = new BigDecimal(matcher.group(2));
		else
			skwBranch.numOs = BigDecimal.ZERO;
		skwBranch.versaoBase = matcher.group(3);

		// Trunk and desenvolvimento share the base version "master" while nome keeps the text as
		// matched, so "1067406-trunkb117502" gives nome "1067406-trunk", versaoBase "master" and
		// build 117502.
		if ("trunk".equals(skwBranch.versaoBase) || "desenvolvimento".equals(skwBranch.versaoBase)) {
			skwBranch.versaoBase = "master";
		}

		if ((matcher.groupCount() >= 4) && matcher.group(4) != null) {
			skwBranch.build = new BigDecimal(matcher.group(4));
		}
		return skwBranch;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getVersaoBase() {
		return versaoBase;
	}

	public void setVersaoBase(String versaoBase) {
		this.versaoBase = versaoBase;
	}

	public BigDecimal getNumOs() {
		return numOs;
	}

	public void setNumOs(BigDecimal numOs) {
		this.numOs = numOs;
	}

	public BigDecimal getBuild() {
		return build;
	}

	public boolean isHomologBranch() {
		return homologBranch;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		// Appends the build after "b", so a parsed individual name is rebuilt as it was matched.
		str.append(nome);
		if (build != null) {
			str.append("b");
			str.append(build);
		}
		return str.toString();
	}

	public static void main(String[] args) {
		String b[] = { "1067406-trunkb117502", "1067406-trunk", "1067406-3.20", "1067406-3.21.1b10" };
		for (String branchName : b) {
			System.out.println(parse(branchName).toString());
		}
	}

	@Override
	public int compareTo(SkwBranch o) {
		
		
		// Order: numOs, then the base version part by part (numbers by value, so "3.20" is greater
		// than "3.9", other text ignoring case), then the build, where a missing build sorts first.
		int compare = numOs.compareTo(o.numOs);
		if (compare != 0)
			return compare;
		
		compare = compareVersaoBase(versaoBase, o.versaoBase);
		
		if(compare!=0)
			return compare;
		
		if ((build == null) && (o.build == null)) {
			return 0;
		} else if (build == null) {
			return -1;
		} else if (o.build == null) {
			return 1;
		} else {
			compare = build.compareTo(o.build);
			if(compare!=0)
				return compare;
		}
		return 0;
	}

	private static int compareVersaoBase(String a, String b) {
		// Splitting on dots and dashes turns "3.20-RC" into 3, 20 and RC; when all shared parts
		// match, the longer array wins, so "3.20" sorts before "3.20-RC", and text parts compare
		// by character, so "master" ranks above any version that starts with a digit.
		String[] pa = a.split("[.-]");
		String[] pb = b.split("[.-]");
		for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
			int c = pa[i].matches("\\d+") && pb[i].matches("\\d+") ? Integer.compare(Integer.parseInt(pa[i]), Integer.parseInt(pb[i]))
					: pa[i].compareToIgnoreCase(pb[i]);
			if (c != 0)
				return c;
		}
		return pa.length - pb.length;
	}
}
