package torravex.epiallele

import htsjdk.samtools.SAMRecord

/**
 * Caller for single-cytosine epiallele methylation state
 *
 * @param minQual Minimum sequencing quality value for base to be considered callable
 * @param isReverse How to determine whether a read represents evidence from the reverse strand.
 */
class CytosineCaller(
  minQual: Byte, isReverse: SAMRecord => Boolean = _.getReadNegativeStrandFlag)
	extends Caller(minQual, isReverse) {

  import Preamble._

  /**
    * Number of bases, on either side, that comprise a methylation site
    */
  override val numBasesFromSite: Int = 1

  /**
   * Inspect a single- or double-stranded methylation site from a stranded BS-seq read, and assess methylation.
   *
   * This instance of the template method trait pattern considers a single base, presumed cytosine, in the forwards
   * orientation with respect to the genome, and assumes that the cytosine is represented by base {C} if methylated,
   * and by base {T} if unmethylated.
   *
   * @param bases Read bases at positions constituting the methylation site of interest
   * @return A methylation call encoded by the states of the bases provided
   */
  override def callFwd(bases: Seq[Byte]): Call = {
    // Only the first base is read, so the sequence must hold at least one element; indexing an
    // empty one throws.
    val b = bases(0)
    // Any base other than C or T, including an ambiguous one, is treated as a SNP rather than as a
    // methylation state.
    if (Cytosine == b) { MethCall(true) }
    else if (Thymine == b) { MethCall(false) }
    else { SnpCall }
  }

  /**
   * Inspect a single- or double-stranded methylation site from a stranded BS-seq read, and assess methylation.
   *
   * This instance of the template method trait pattern considers a single base, presumed cytosine, in the reverse
   * orientation with respect to the genome, and assumes that the cytosine is represented by base {G} if methylated,
   * and by base {A} if unmethylated.
   *
   * @param bases Read bases at positions constituting the methylation site of interest
   * @return A methylation call encoded by the states of the bases provided
   */
  override def callRev(bases: Seq[Byte]): Call = {
    val b = bases(0)
    // On the reverse strand the complements apply: G stands for a retained (methylated) cytosine,
    // A for a converted one.
    if (Guanine == b) { MethCall(true) }
    else if (Adenine == b) { MethCall(false) }
    else { SnpCall }
  }

  /**
    * Positional arguments necessary to determine the reference sequence which is to be compared
    * to the aligned read sequence in order to call either a methylation state or a SNP.
    *
    * For this caller because it examines only a single site, using a single base to detect
    * methylation state, this simply produces a singleton collection containing the input value.
    *
    * @param pos Reference position of the site
    * @param rev Whether the read is reverse complemented in order to align on the reference strand
    * @return Reference genome positions relevant to grabbing reference sequence for comparison to aligned read
    */
  override def siteRefPositions(pos: Int, rev: Boolean): Seq[Int] = {
    // The strand flag has no effect here; a single-base site maps to the same reference position
    // on either strand.
    Seq(pos)
  }

  override def toString = s"Single cytosine caller with quality threshold of ${minQual}"
}
