package torravex.epiallele

import htsjdk.samtools.{SAMRecord, SAMRecordIterator}

import torravex.generic._

object ReadsBlock {
  import Preamble._

  /**
   * Inheriting the BuffIter trait effectively gives this the same interface
   * as an Iterator[SAMRecord] with additional support for resetting the 
   * iterator's present value. We use this latter behavior here to pull all the 
   * reads for a particular region.
   */
  implicit class SamBlock(val reads: SAMRecordIterator) extends BuffIter[SAMRecord] {
    var nextElem: Option[SAMRecord] = None

    override def nextOpt(): Option[SAMRecord] = try {
      Some(reads.next)
    } catch {
      // An exhausted iterator yields None, which ends fetchLocus.
      case nse: NoSuchElementException =>
        None
    }

    /**
     * Take consecutive [[SAMRecord]]s overlapping the given locus, skipping
     * unaligned reads, with the single caveat that the first non-overlapping
     * read encountered is set as the "next" element of the iterator.
     */
    def fetchLocus(lower: Int, upper: Int): List[SAMRecord] = {
      // A read pushed back by the previous call comes first.
      @annotation.tailrec
      def go(rs: List[SAMRecord]): List[SAMRecord] = Option.when(hasNext())(next()) match {
        case None => rs
        case Some(r) => getStartOpt(r) match {
          case None => {
            println(s"Skipping unaligned read: $r")
            // Unaligned reads are consumed and dropped, never pushed back.
            go(rs)
          }
          case Some(s) => 
            // A read is kept only if it spans the whole lower..upper range. The first read that
            // does not ends the block and is pushed back as the next element.
            if (s > lower || r.getAlignmentEnd < upper) {
              // We need to set this nextElem var since we've gone too far.
              nextElem = Some(r)
              rs
            } else {
              go(r :: rs)
            }
        }
      }
      // Reads are prepended while collecting, so reversing restores input order.
      go(List.empty[SAMRecord]).reverse
    }
  }
}
