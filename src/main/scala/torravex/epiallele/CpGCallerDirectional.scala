package torravex.epiallele

import htsjdk.samtools.SAMRecord
import Preamble._

/**
 * To implement CpG calling, we need to look at the bases at and after a CpG.
 * If we're considering the forward direction, this means we look at the bases
 * at the 'C' (of course) and the 'G', which we can lookup in a 2-length array.
 *
 * If we're considering the reverse direction, each sequencing read reports
 * the base in the reference at the 'C' in 'CG' on the forward strand, but it
 * reports it as a 'G', because it's implicitly paired with the forward strand
 * 'G' in a G:C nucleotide pair. So reverse strand reads will report the base
 * in the reference at the 'G' in 'CG' as a 'C', again by implicit pairing.
 * (Note: it's the same base in the genome, but the read reports the base on
 * the strand it aligns to.)
 */
class CpGCallerDirectional(
  minQual: Byte,
  isReverse: SAMRecord => Boolean = _.getReadNegativeStrandFlag)
    extends ContigBasesCaller(minQual, isReverse) { self =>

  /**
   * callFwd and callRev both read bases(0) and bases(1), so this must stay at least 2.
   */
  def numBasesFromSite: Int = 2

  /**
   * A non-G second base is treated as a SNP. Otherwise C at the site counts as methylated, T as
   * unmethylated, and anything else is a SNP.
   */
  def callFwd(bases: Seq[Byte]): Call =
    if (bases(1) != Guanine) SnpCall
    else if (bases(0) == Cytosine) MethCall(true)
    else if (bases(0) == Thymine) MethCall(false)
    else SnpCall

  /**
   * The mirror of callFwd: the first base must be C, then G means methylated and A unmethylated.
   */
  def callRev(bases: Seq[Byte]): Call =
    if (bases(0) != Cytosine) SnpCall
    else if (bases(1) == Guanine) MethCall(true)
    else if (bases(1) == Adenine) MethCall(false)
    else SnpCall

  override def toString: String =
    s"CpG caller with quality threshold of $minQual"
}
