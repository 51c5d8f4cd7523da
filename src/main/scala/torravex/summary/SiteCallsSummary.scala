/*
 * Builds a tab-separated, per-chromosome methylation summary from a set of call files.
 * writeSummary walks the files and uses readMethylAndTotal to sum each line's (methyl, total) pair
 * through a caller-supplied line parser. It takes each chromosome from the file name and validates
 * the counts through ChrRow.apply. Problems from every file are gathered rather than stopping at
 * the first one. The output file is written only when no file failed: a header first, then the
 * rows sorted by chromosome.
 */
package torravex.summary

import java.io.{ BufferedWriter, File, FileWriter }

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer
import scala.io.Source

import cats._
import cats.data.NonEmptyList
import cats.instances.all._
import cats.syntax.show._
import com.typesafe.scalalogging.StrictLogging
import eu.timepit.refined
import refined.api.Refined
import refined.numeric.Positive

import torravex.analysis.Chromosome
import torravex.tools.IOTools.DoubleRender

/** Summary of the calls from a single context for an individual. */
object SiteCallsSummary extends StrictLogging {

  /** Chromosome summary row */
  case class ChrRow private (chr: Chromosome, context: String, methyl: Int, total: Int) {

    /**
     * Plain Double division, e.g. 3 of 4 gives 0.75; a zero total (which forces methyl to 0)
     * yields NaN.
     */
    def rate: Double = methyl.toDouble / total

    def textFields(implicit render: DoubleRender): Seq[String] =
      try {
        // Column order matches fieldNames, so each value sits under its header.
        Seq(chr.show, context, methyl.toString, total.toString, render(rate))
      } catch {
        // Logs the value that failed to render, then rethrows so the caller still sees the error.
        case e: NumberFormatException =>
          logger.error("Numeric rendering failed: {}", rate)
          throw e
      }
  }

  object ChrRow {

    /** Positive integer for counts */
    protected[SiteCallsSummary] type PosInt = Refined[Int, Positive]
    implicit protected[SiteCallsSummary] def getPosIntRaw: PosInt => Int = _.value

    /** Show instance for counts */
    implicit val showPosInt: Show[PosInt] = Show.show(_.value.toString)

    /** Column names */
    val fieldNames = Seq("chromosome", "context", "methyl", "total", "methylRate")

    /** Attempt to parse each field, accumulating on failure. */
    def apply(chr: String, context: String, methyl: Int, total: Int): ErrsOr[ChrRow] = {
      // Every check runs, so all problems are reported at once; methyl 5 with total -1 yields both
      // "Negative total" and "Methyl exceeds total".
      val problems = ListBuffer.empty[String]
      if (methyl < 0) problems += s"Negative methylation: $methyl"
      if (total < 0) problems += s"Negative total: $total"
      if (methyl > total) problems += s"Methyl exceeds total: $methyl > $total"
      val c = Chromosome(chr)
      if (c.isEmpty) {
        problems += s"Cannot parse as chromosome: $chr"
      }
      problems.toList match {
        case h :: t => Left(NonEmptyList(h, t))
        // c.get is reached only when no problem was recorded, which includes the chromosome having
        // parsed.
        case _ => Right(new ChrRow(c.get, context, methyl, total))
      }
    }

    private[this] val delimiter = "\t"
    /**
     * The same join serves both the header and the rows, keeping the columns aligned.
     */
    def fieldsToText: Seq[String] => String = _ mkString delimiter
    def row2Text(r: ChrRow)(implicit ev: DoubleRender): String = fieldsToText(r textFields)

    implicit val ordRow: Ordering[ChrRow] = new Ordering[ChrRow] {
      // Delegates to the implicit Ordering[Chromosome]; rows on the same chromosome compare equal.
      def compare(r1: ChrRow, r2: ChrRow) = implicitly[Ordering[Chromosome]].compare(r1.chr, r2.chr)
    }
  }

  import ChrRow.{ row2Text, ordRow }

  /** Sum the counts of methylation calls and total calls over all valid lines in the given file. */
  def readMethylAndTotal(callFile: File)(implicit readLine: String => (Int, Int)): ErrsOr[(Int, Int)] = {
    // Throws IllegalArgumentException, which procFile turns into a per-file failure message.
    require(callFile.isFile, s"Missing call file: ${callFile.getPath}")
    var methyl = 0
    var total = 0
    val badLines = ListBuffer.empty[String]
    val source = Source.fromFile(callFile)
    val lines = source.getLines()
    // Any throwable from readLine marks only that line as bad; the finally block closes the source
    // even if iteration fails.
    try while (lines.hasNext) {
      val l = lines.next
      try {
        val (m, t) = readLine(l)
        methyl += m
        total += t
      } catch {
        case _: Throwable =>
          badLines += l
      }
    } finally source.close()

    // A single bad line makes the whole file a Left, even though the good lines were summed.
    badLines.toList match {
      case h :: t => Left(NonEmptyList(h, t))
      case _ => Right(methyl -> total)
    }
  }

  /** Write rows of Chromosome-specific summary of a chromosome, accounting data encoded in the lines of each of the
    * given files.
    */
  def writeSummary(outfile: File, chromFiles: Iterable[File], context: String)
                  (implicit fnToChr: String => Option[Chromosome], readLine: String => (Int, Int),
                   ord: Ordering[Chromosome], ev: DoubleRender): Either[NonEmptyList[(File, String)], Unit] = {
          
    // Reduces the bad-line list to a count, so three bad lines become "3 bad lines".
    val procFile: File => Either[String, (Int, Int)] = f => try {
      readMethylAndTotal(f)(readLine).fold(badLines => Left(s"${badLines.size} bad lines"), tPair => Right(tPair))
    } catch {
      case e: IllegalArgumentException => Left(e.getMessage)
    }
      
      // Prepends at each step, so fails and rows come out in reverse input order; rows are sorted
      // before writing, fails are not.
      @tailrec
      def go(files: List[File], fails: List[(File, String)], rows: List[ChrRow]): (List[(File, String)], List[ChrRow]) = {
        files match {
          case Nil => (fails, rows)
          case f :: fs =>
            if (! f.isFile) {
              go(fs, (f, "Missing file") :: fails, rows)
            } else {
              procFile(f) match {
                case Left(err) => go(fs, (f, err) :: fails, rows)
                case Right((m, t)) => fnToChr(f.getName) match {
                  case None => go(fs, (f, s"Could not parse chromosome from file: ${f.getPath}") :: fails, rows)
                  case Some(c) => ChrRow(c.get, context, m, t) match {
                    case Left(errs) => go(fs, (f, errs.toList mkString "; ") :: fails, rows)
                    case Right(r) => go(fs, fails, r :: rows)
                  }
                }
              }
            }
        }
      }
        
      val (fails, rows) = go(chromFiles.toList, Nil, Nil)
      fails match {
        case h :: t => Left(NonEmptyList(h, t))
        case _ =>
          // Creates missing parent directories only when the path has a parent.
          Option(outfile.getParentFile) map { _.mkdirs() }
          val out = new BufferedWriter(new FileWriter(outfile))
          try {
            out write ChrRow.fieldsToText(ChrRow.fieldNames)
            out.newLine()
            rows.sorted foreach { r =>
              out write row2Text(r)
              out.newLine()
            }
            Right(())
          } finally {
            out.close()
          }
      }
    }

}
