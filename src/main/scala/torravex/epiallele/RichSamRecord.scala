/*
 * Formats a SAMRecord as one line of read name, reference span, strand sign and bases.
 */
package torravex.epiallele

import htsjdk.samtools.SAMRecord

object RichSamRecord {
  /**
   * The sign is "-" exactly when isReverse returns true.
   */
  def fullRepr(r: SAMRecord, isReverse: SAMRecord => Boolean) = {
    s"${r.getReadName} -- ${r.getReferenceName}:${r.getStart}-${r.getEnd} (${
    if (isReverse(r)) "-" else "+"
    }): ${r.getReadString}"
  }
  /**
   * The sign comes from the negative-strand flag.
   */
  def fullRepr(r: SAMRecord): String = {
    s"${r.getReadName} -- ${r.getReferenceName}:${r.getStart}-${r.getEnd} (${
    if (r.getReadNegativeStrandFlag) "-" else "+"
    }, based on strand flag): ${r.getReadString}"
  }
}
