package torravex.analysis

import java.io.File

import cats.Show
import cats.implicits._

import torravex.formats.defaultInterKeyValueGFF
import torravex.tools.IOTools.ExtantFile
import torravex.analysis.Utilities._

object AnalysisToolkit {

  import SiteReprData._
  import SiteReprData.MinSiteData.{Tuple3SiteWithContext, showBasicSiteCtx}
  import Record._
  import EpialleleProcessing._

  private type Int3 = (Int, Int, Int)

  /**
   * Needs exactly 8 fields separated by sep. String.split drops trailing empty strings, so a line
   * ending in empty fields fails the count.
   */
  def tryParseBed3EpiLine(sep: String = "\t"): EpiDataParse = { l =>
    val fields = l.split(safeSplitDelimiter(sep)).toSeq
    val expNumFields = 8
    if (fields.size != expNumFields)
      Left(s"Expected $expNumFields fields but got ${fields.size} fields in line: $l")
    else
      // Either short-circuits, so only the first unreadable field is reported. Field 3 is taken as
      // the context without checks.
      for {
        chr    <- tryReadChrom(fields(0))
        start  <- tryReadInt(fields(1))
        end    <- tryReadInt(fields(2))
        strand <- tryReadStrand(fields(4))
        len    <- tryReadInt(fields(5))
        value  <- tryReadInt(fields(6))
        obs    <- tryReadInt(fields(7))
      } yield (Bed3Record(chr, start, end, new Context(fields(3)), strand), (len, value, obs))
  }

  /**
   * The 7-field layout has no strand. Field 2 is never read, and the result keeps only the start.
   */
  def tryParseMinEpiLine(sep: String = "\t"): String => Either[String, (BasicSiteCtx, (Int, Int, Int))] = { l =>
    val fields = l.split(safeSplitDelimiter(sep)).toSeq
    val expNumFields = 7
    if (fields.size != expNumFields)
      Left(s"Expected $expNumFields fields but got ${fields.size} fields in line: $l")
    else
      for {
        chr <- tryReadChrom(fields(0))
        start <- tryReadInt(fields(1))
        len <- tryReadInt(fields(4))
        value <- tryReadInt(fields(5))
        obs <- tryReadInt(fields(6))
      } yield ((chr, start, new Context(fields(3))), (len, value, obs))
  }

  /**
   * Attributes are parsed before coordinates, so their error wins. Columns 2, 6 and 8 are unused,
   * and column 3 becomes the context.
   */
  def tryParseGffEpiLine: EpiDataParse = { l =>
    tryParseMinGffEpiLine(l).flatMap { case ((chr, start, ctx), data) =>
      val fields = l split "\t"
      for {
        end <- tryReadInt(fields(4))
        strand <- tryReadStrand(fields(6))
      } yield Bed3Record(chr, start, end, ctx, strand) -> data
    }
  }

  /**
   * GFF read without end and strand, as strand-merged data need ("." in column 7); the result
   * keeps only chromosome, start and context, like tryParseMinEpiLine.
   */
  def tryParseMinGffEpiLine: String => Either[String, (BasicSiteCtx, (Int, Int, Int))] = { l =>
    val expNumFields = 9
    val fields = l split "\t"
    if (fields.length != expNumFields) {
      Left(s"Expected $expNumFields fields but got ${fields.length} fields in line: $l")
    } else {
      for {
        data <- parseAttrs(fields(8), defaultInterKeyValueGFF)
        chr <- tryReadChrom(fields(0))
        start <- tryReadInt(fields(3))
      } yield (chr, start, new Context(fields(2))) -> data
    }
  }

  implicit def showBed3Record: Show[Bed3Record] =
    Show show { r => s"(${r.chr.show}, ${r.start.show}, ${r.end.show})" }

  /**
    * Run the tabular workflow.
    *
    * @param infile Path to file about which to operate
    * @param outfile Path to output file to write
    * @param hasStrand Whether strand information is included
    * @param sep Delimiter between the fields of each line
    */
  def processBED3EpisTabular(infile: ExtantFile, outfile: File, hasStrand: Boolean, sep: String = "\t"): Unit = {
    if (hasStrand) {
      processEpialleles(infile, outfile, tryParseBed3EpiLine(sep))
    } else {
      processEpialleles(infile, outfile, tryParseMinEpiLine(sep))
    }
  }

  /**
    * Run the GFF workflow.
    *
    * @param infile Path to file about which to operate
    * @param outfile Path to output file to write
    * @param hasStrand Whether strand information is included
    */
  def processBED3EpisGFF(infile: ExtantFile, outfile: File, hasStrand: Boolean = true): Unit = {
    if (hasStrand) {
      processEpialleles(infile, outfile, tryParseGffEpiLine)
    } else {
      processEpialleles(infile, outfile, tryParseMinGffEpiLine)
    }
  }

}
