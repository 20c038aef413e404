/*
 * Widens a bitmap by inserting runs of zero bits into its binary digits, measured in domains of
 * fixed length.
 */
package com.meldaria.util;

import java.math.BigInteger;
import java.util.Arrays;

public class AuthorizationUtils {

  private static char[] ZEROS;

  static {
    ZEROS = new char[1024];
    Arrays.fill(ZEROS, '0');
  }

  // Inserts zeroed domains into the binary representation after the preserved domains.
  public static BigInteger shiftBitMapDomains(BigInteger currentValue,
      int domainLength, int preserveDomains, int insertDomains) {

    StringBuffer buf = new StringBuffer(60);
    buf.append(currentValue.toString(2));

    // Positions count from the most significant bit. Example: 13 (1101) with domain length 2,
    // preserve 1 and insert 1 gives 110001, which is 49. A value no longer than pointCut is
    // returned unchanged.
    int pointCut = preserveDomains * domainLength;

    if (buf.length() > pointCut) {
      int shiftLength = insertDomains * domainLength;
      if (shiftLength > 0) {
        buf.insert(pointCut, ZEROS, 0, shiftLength);
      }
    }

    return new BigInteger(buf.toString(), 2);
  }

}
