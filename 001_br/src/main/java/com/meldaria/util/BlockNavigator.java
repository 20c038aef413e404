/*
 * Reads a whole ResultSet up front, turning each row into a value through the BlockBuilder. It
 * then serves those values in fixed-size blocks numbered from 1, with currentBlock starting at 0.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BlockNavigator {

  private int blockSize;
  private int currentBlock;
  private Map<Integer, Collection> source = new HashMap();

  public BlockNavigator(ResultSet rs, int blockSize, BlockBuilder builder) throws Exception {
    this.blockSize = blockSize;
    int block = 1;
    int qtdReg = 0;
    Collection regs = null;
    while (rs.next()) {
      qtdReg++;
      if (regs == null) {
        regs = new ArrayList();
        this.source.put(block, regs);
      }

      regs.add(builder.buildValue(rs));

      // Example: 5 rows with blockSize 2 give blocks 1 {r1, r2}, 2 {r3, r4} and 3 {r5}. A
      // blockSize of 0 or less is never reached by qtdReg, so all rows land in block 1. An empty
      // ResultSet creates no blocks, and hasNext is false.
      if (qtdReg == blockSize) {
        qtdReg = 0;
        regs = null;
        block++;
      }
    }

  }

  public Collection<BigDecimal> nextBlock() throws Exception {
    Collection block = this.source.get(++this.currentBlock);
    if (block == null) {
      throw new Exception("Não tem mais blocos para navegação.");
    }
    return block;
  }

  public boolean hasNext() {
    return this.source.containsKey(this.currentBlock + 1);
  }

  public int getBlockSize() {
    return this.blockSize;
  }

  public static interface BlockBuilder {
    Object buildValue(ResultSet rs) throws Exception;
  }

}
