/*
 * Lists the reference coordinates of a contiguous window of numBasesFromSite bases at a site,
 * starting one position earlier for reverse reads.
 */
package torravex.epiallele

import htsjdk.samtools.SAMRecord

abstract class ContigBasesCaller(
    minQual: Byte,
    isReverse: SAMRecord => Boolean = _.getReadNegativeStrandFlag)
    extends Caller(minQual, isReverse) { self =>

  protected def siteRefPositions(pos: Int, rev: Boolean): Seq[Int] =
    // With two bases and pos 10, reverse reads get 9 and 10 while forward reads get 10 and 11.
    if (rev) Seq.range(pos - 1, pos + numBasesFromSite - 1)
    else Seq.range(pos, pos + numBasesFromSite)
}
