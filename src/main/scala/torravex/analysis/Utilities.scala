/*
 * Converts text fields and SAM reads into chromosome, integer and strand values, returning Left
 * with a message instead of throwing on bad input.
 */
package torravex.analysis

import torravex.Strand
import htsjdk.samtools.SAMRecord

object Utilities {

  def tryReadChrom: String => Either[String, Chromosome] = { s => Chromosome(s).toRight(s"Could not parse chromosome from text: $s") }

  def tryReadInt: String => Either[String, Int] = { s =>
    try {
      Right(s.toInt)
    } catch {
      // Only number-format failures become Left, so "12x" or "" yields Left("Int parse failed:
      // 12x").
      case _: NumberFormatException => Left(s"Int parse failed: $s")
    }
  }

  def tryReadStrand: String => Either[String, Strand.Strand] = { s: String =>
    try {
      Right(Strand.withName(s))
    } catch {
      // Enumeration withName throws this for any name not defined in Strand.
      case _: NoSuchElementException => Left(s"Bad strand: $s")
    }
  }

  /**
   * None when the reference name isn't a recognised chromosome.
   */
  def read2Chrom: SAMRecord => Option[Chromosome] = { r => Chromosome(r.getReferenceName) }

  /** Escape a pipe delimiter so that it can be used as a split pattern */
  def safeSplitDelimiter: String => String = { sep => sep match { case "|" => "\\|"; case _ => sep } }

}
