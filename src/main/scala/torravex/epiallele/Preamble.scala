package torravex.epiallele

import htsjdk.samtools.SAMRecord

/**
  * Various aliases and convenience methods used by the epiallele package
  *
  */
object Preamble {
  val Adenine:  Byte = 'A'.toByte
  val Cytosine: Byte = 'C'.toByte
  val Guanine:  Byte = 'G'.toByte
  val Thymine:  Byte = 'T'.toByte
  val A: Byte = Adenine
  val C: Byte = Cytosine
  val G: Byte = Guanine
  val T: Byte = Thymine

  /** Creates a univerally applicable cytosine caller
    *
    */
  protected[torravex] val getCytosineCaller: (Byte, SAMRecord => Boolean) => CytosineCaller =
      (minBaseQuality: Byte, isReverse: SAMRecord => Boolean) => new CytosineCaller(minBaseQuality, isReverse)

  /** Creates a univerally applicable CpG caller
    *
    */
  protected[torravex] val getCpGCaller: (Byte, SAMRecord => Boolean) => CpGCallerDirectional =
      (minBaseQuality: Byte, isReverse: SAMRecord => Boolean) => new CpGCallerDirectional(minBaseQuality, isReverse)

  /** Makes caller factories available by keyword
    *
    */
  protected[torravex] val callerFactories: Map[String, (Byte, SAMRecord => Boolean) => Caller] =
    // Keywords name the sequence context; a keyword other than these two has no factory.
    Map("C" -> getCytosineCaller, "CG" -> getCpGCaller)

  /** Infers read strand from SAM flag
    */
  protected[torravex] val strandByFlag: (SAMRecord) => Boolean =
    (record: SAMRecord) =>
      // True for reads on the negative strand, which the callers receive as isReverse.
      record.getReadNegativeStrandFlag

  /** Infers read strand from SAM tag
    */
  protected[torravex] val strandByTag: (SAMRecord) => Boolean =
    (record: SAMRecord) =>
      // A record without XG throws instead of getting a default strand; any XG value other than
      // "CT" counts as reverse.
      Option(record.getAttribute("XG")).fold {
        throw new MissingTagException(record)
      } {_ != "CT"}

  /** Provides read strand inference methods by keyword
    */
  protected[torravex] val strandMethods = Map(
    "flag" -> strandByFlag, "tag" -> strandByTag)

  /** Produce Some(position) if position is not zero, else None.  A zero position represents a read
    * without an alignment start position, which we expect to be unmapped reads.
    *
    * @param r Read from which to harvest alignment start
    * @return Some(start pos) or None, if read missing from pos
    */
  def getStartOpt(r: SAMRecord): Option[Int] = {
    r.getAlignmentStart match {
      case 0 => None
      case pos => Some(pos)
    }
  }

  /**
    * @param read A record from a SAM file
    * @param ref A 1-based reference position
    * @return The 1-based position in the read sequence, or None if position is not within the read span
    */
  def indexOfRef(read: SAMRecord, ref: Int):Option[Int] = {
    (read.getReadPositionAtReferencePosition(ref)) match {
      // Zero is also returned when the reference base falls in a deletion inside the read, so
      // those sites give None too.
      case 0 => None
      case p => Some(p)
    }
  }
}
