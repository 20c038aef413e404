package br.com.meldaria.util.branch;

public class BranchUtil {
	
	/**
	 * Compara versões, sendo 
	 * -1 se versionA < versionB
	 * 0 se versionA == versionB
	 * 1 se versionA > versionB
	 * 
	 * @param buildSeparator Caso as versões incluam o build, este parâmetro deve-se setado com '-'
	 */
	public static int compareVersion(String versionA, String versionB, String buildSeparator) throws Exception {
		// Delegates with strictCompare false, so "4" and "4.20" compare as equal.
		return compareVersion(versionA, versionB, buildSeparator, false);
	}

	/**
	 * Compara versões, sendo 
	 * -1 se versionA < versionB
	 * 0 se versionA == versionB
	 * 1 se versionA > versionB
	 * 
	 * @param buildSeparator Caso as versões incluam o build, este parâmetro deve-se setado com '-'
	 * @param strictCompare Se a comparação deve levar em conta que por exemplo "4" é diferente de "4.20"
	 */
	public static int compareVersion(String versionA, String versionB, String buildSeparator, boolean strictCompare) throws Exception {
		if(versionA == null && versionB == null)
			return 0;
		if(versionA == null)
			return -1;
		if(versionB == null)
			return 1;

		// The "_internal" marker is dropped so an internal build compares like its public version.
		versionA = versionA.replace("_internal","");
		versionB = versionB.replace("_internal","");

		SkwBranch branchA = SkwBranch.parse(versionA);
		SkwBranch branchB = SkwBranch.parse(versionB);

		// Only when neither name parses as a branch is the plain dotted-version comparison used; a
		// parsed branch always ranks above an unparsed one.
		if(branchA == null && branchB == null) {
			int versionALim = versionA.length();
			int versionBLim = versionB.length();

			// With a separator, both values must contain it or an IllegalArgumentException is
			// thrown; without one the whole string is the version.
			if(buildSeparator != null) {
				versionALim = versionA.indexOf(buildSeparator);
				if(versionALim == -1) {
					StringBuilder err = new StringBuilder();
					err.append("Erro ao comparar versões: Não foi possível separar versão e build para '").append(versionA).append("' ");
					err.append("(separador de build '").append(buildSeparator).append("')");
					throw new IllegalArgumentException(err.toString());
				}
				versionBLim = versionB.indexOf(buildSeparator);
				if (versionBLim == -1) {
					StringBuilder err = new StringBuilder();
					err.append("Erro ao comparar versões: Não foi possível separar versão e build para '").append(versionB).append("' ");
					err.append("(separador de build '").append(buildSeparator).append("')");
					throw new IllegalArgumentException(err.toString());
				}
			}

			String aSemBuild = versionA.substring(0, versionALim);
			String bSemBuild = versionB.substring(0, versionBLim);

			// "desenvolvimento" ranks above any numbered version; when both sides are
			// "desenvolvimento" the comparison falls through to the build numbers.
			if ( "desenvolvimento".equals(aSemBuild) || "desenvolvimento".equals(bSemBuild) ) {
				if ( "desenvolvimento".equals(aSemBuild) && !"desenvolvimento".equals(bSemBuild) ) {
					return 1;
				}
				if ( !"desenvolvimento".equals(aSemBuild) && "desenvolvimento".equals(bSemBuild) ) {
					return -1;
				}
			} else {
				String[] arrayA = aSemBuild.split("\\.");
				String[] arrayB = bSemBuild.split("\\.");
				// Parts are compared numerically, so "3.10" is greater than "3.9"; a part that is
				// not an integer makes parseInt throw NumberFormatException.
				for ( int i = 0; i < Math.min(arrayA.length, arrayB.length);i++ ) {
					if ( (Integer.parseInt(arrayA[i]) - Integer.parseInt(arrayB[i])) != 0 ) {
						return (Integer.parseInt(arrayA[i]) - Integer.parseInt(arrayB[i])) > 0 ?1 : -1;
					}
				}

				// Without strict comparison, a shared prefix counts as equal, for example "4" and
				// "4.20" return 0.
				if(!strictCompare && arrayA.length != arrayB.length)
					return 0;

				// In strict mode the shorter version ranks lower, so "4" compares less than "4.20".
				if (arrayA.length < arrayB.length) {
					return -1;
				} else if (arrayB.length < arrayA.length) {
					return 1;
				}
			}

			if(buildSeparator == null)
				return 0;

			// The build is the integer after the first separator, for example 117 from "3.20-117".
			int buildA = Integer.parseInt(versionA.substring(versionA.indexOf(buildSeparator) + 1, versionA.length()));
			int buildB = Integer.parseInt(versionB.substring(versionB.indexOf(buildSeparator) + 1, versionB.length()));
			if(buildA - buildB == 0)
				return 0;
			else
				return (buildA - buildB) > 0? 1 : -1;
		} else {
			if(branchA == null)
				return -1;
			if(branchB == null)
				return 1;
			return Integer.signum(branchA.compareTo(branchB));
		}
	}
	
	
}
