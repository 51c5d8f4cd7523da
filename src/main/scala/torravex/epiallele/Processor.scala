/*
 * Walks one chromosome's reads in step with reference sites from a tabix file. It calls
 * methylation at the sites each read covers and feeds those calls into a methylation effect and an
 * optional epiallele effect. Processor.run pulls reads one at a time and takes the sites within
 * each read's span from a buffer. It passes them to the Caller, then threads the accumulated state
 * through both effects. The loop ends by throwing a signal object when reads or sites run out, and
 * the catch turns that signal into a Result. Any other exception yields an IncompleteResult with
 * its message, and the finally block closes every reader and effect.
 */
package torravex.epiallele

import java.io.File
import scala.collection.immutable.SortedMap
import scala.concurrent.duration._
import cats.kernel.Monoid
import com.typesafe.scalalogging.StrictLogging
import htsjdk.samtools.{ SAMRecord, SamReaderFactory }
import htsjdk.tribble.readers.TabixReader
import mouse.boolean._
import torravex.epiallele.Preamble.getStartOpt
import torravex.epiallele.EpiHists.epiHistsMonoid
import torravex.epiallele.Effects.{ CallsBatch, CallsFileEff, EpiFileEff, EpiRecDat }
import torravex.epiallele.MethylUpdate.{ MethylUpdater, MethylUpdaterMultiSitePDR, MethylUpdaterOneSitePDR }
import torravex.formats.{ EpialleleDataRendering, MethylDataRendering }
import torravex.generic.NoOpIO

class Processor(chr: String, context: String,
                private val readsFile: File, private val sitesFile: File,
                private val caller: Caller,
                private val onePdr: Boolean = false,
                minCallsPdr: Int = 4, maxSnpsPdr: Int = 0)
  extends StrictLogging {

  import SimpleSite.{simpleSiteOrdering, showSite, toInt => toSiteInt, isReverse => siteIsReverse}

  // Construction fails with IllegalArgumentException unless both paths name existing regular
  // files.
  require(readsFile.isFile, s"Reads path must be a file: ${readsFile.getPath}")
  require(sitesFile.isFile, s"Sites path must be a file: ${sitesFile.getPath}")

  private[this] val sitesFetchLowerBound: SAMRecord => Int = _.getStart
  // Plus 1 because htsjdk.SamRecord getEnd (and getAlignmentEnd) are closed interval, not half-open.
  private[this] val sitesFetchUpperBound: SAMRecord => Int = _.getEnd - caller.numBasesFromSite + 1
  /**
   * Reverse reads move the lower bound right by numBasesFromSite - 1 and keep the end. Forward
   * reads use a zero-based start and pull the end in instead: with numBasesFromSite 2, a forward
   * read spanning 101..150 gives (100, 149) and a reverse one gives (102, 150).
   */
  private[this] val boundSiteFetch: SAMRecord => (Int, Int) = r =>
    if (caller.isReverse(r)) (r.getStart + (caller.numBasesFromSite - 1), r.getEnd)
    else (r.getStart - 1, r.getEnd - caller.numBasesFromSite + 1)

  /**
   * Returns Right with the result when reads or sites run out, or Left pairing an IncompleteResult
   * with the error message on any other failure.
   */
  def run(minReadLength: Int, rrbsFill: Int, minCallsEpi: Int, methOutFile: File, episOutFile: Option[File] = None)
         (implicit
          methylRender: MethylDataRendering.MethylRender, epiRender: EpialleleDataRendering.EpialleleRender, emitEpis: MaybeEmitEpi):
  (torravex.epiallele.Result, String) Either torravex.epiallele.Result = {

    val sitesReader = new TabixReader(sitesFile.getPath)

    val sitesIter = sitesReader.query(chr)

    logger.info(s"Processing: $chr")

    val sites = new SimpleSiteBuffer(sitesIter)

    val reader = SamReaderFactory.makeDefault().open(readsFile)
    // A start and end of 0 query reads contained anywhere in the named sequence.
    val readIter = reader.queryContained(chr, 0, 0)
    val reads = new ReadsBlock.SamBlock(readIter)

    var calls = List.empty[(SimpleSite, Call)]  // Just need to seed some empty collection here.
    var nReadsSeen: BigInt = 0
    val startTime = System.currentTimeMillis()

    // Set from each long-enough read and passed into both effects with that read's calls.
    var zeroBasedStart = 0

    // Keep these as updatable locals.
    var currSitesData: MethylBySite = MethylBySite.empty
    var currEpisData: EpiHists = SortedMap.empty

    // Change the methylation effect based on PDR configuration.
    val methylUpdater: MethylUpdater = onePdr.fold(MethylUpdaterOneSitePDR, MethylUpdaterMultiSitePDR)

    val processMethylation = new CallsFileEff(chr, methOutFile, context, minCallsPdr, maxSnpsPdr)(methylRender, methylUpdater)
    // Without an epiallele output file, a NoOpIO of the same input shape is used in its place,
    // given a Monoid that concatenates record sequences.
    val processEpialleles = episOutFile match {
      case Some(f) =>
        new EpiFileEff(f, chr, context, minCallsEpi)
      case None =>
        implicit val epiRecsMonoid = new Monoid[Seq[EpiRecDat]] {
          override def empty: Seq[EpiRecDat] = Seq.empty[EpiRecDat]
          override def combine(a: Seq[EpiRecDat], b: Seq[EpiRecDat]): Seq[EpiRecDat] = a ++ b
        }
        NoOpIO[(EpiHists, CallsBatch, Int), Seq[EpiRecDat], EpiHists]

    }

    // Writes the calls and epialleles still held for the sites, whichever input runs out first.
    def writeHeld(): Unit = {
      // Converts the held state to output records and writes them before a signal is thrown.
      processMethylation.write(processMethylation.result2Output(currSitesData))
      processEpialleles.write(processEpialleles.result2Output(currEpisData))
    }

    try {
      while (sites.hasNext) {
        reads.nextOpt() match {
          case None =>
            // Write output, finish.
            writeHeld()
            logger.info(s"$chr -- DONE")
            throw ExhaustedReads
          case Some(r) =>
            nReadsSeen += 1

            // Reads shorter than minReadLength are skipped but still counted in nReadsSeen.
            val alignedSites = if (r.getReadLength < minReadLength) {
              Left(s"Short read: ${r.getReadLength}")
            } else {
              // If no start is found, get throws, and the catch reports an IncompleteResult.
              val alignStart = getStartOpt(r).get
              logger.debug(s"Align start: $alignStart")
              zeroBasedStart = alignStart - 1
              if (caller.isReverse(r)) {
                // Trims numBasesFromSite - 1 plus rrbsFill from the read's start for reverse reads
                // and from its end for forward reads. With alignStart 101, numBasesFromSite 2 and
                // rrbsFill 3, reverse gives a lower bound of 104 and forward an upper bound of
                // getEnd - 4.
                Right( sites.grabForRead(zeroBasedStart + caller.numBasesFromSite - 1 + rrbsFill, r.getEnd, alignStart, rev = true) )
              } else {
                Right( sites.grabForRead(zeroBasedStart, r.getEnd - rrbsFill - caller.numBasesFromSite + 1, alignStart, rev = false) )
              }
            }

            alignedSites match {
              // Each effect takes the previous state, this read's calls and its zero-based start,
              // and returns the new state or an error; errors are logged and rethrown.
              case Right(theseSites) if theseSites.nonEmpty =>
                calls = caller.call(r, theseSites)
                currSitesData = processMethylation((currSitesData, calls, zeroBasedStart))
                  .fold(e => {
                    logger.error(s"Error processing methylation data: ${e.getMessage}")
                    throw e
                  }, identity)
                currEpisData = processEpialleles((currEpisData, calls, zeroBasedStart))
                  .fold(e => {
                    logger.error(s"Error processing epialleles data: ${e.getMessage}")
                    throw e
                  }, identity)
              case _ => ()
            }
        }
      }
      // Success
      writeHeld()
      // Reached only when the site buffer is empty, after the held data is written.
      throw ExhaustedSites
    } catch {
      // Catches the two signal objects together with real failures, so the normal ends also pass
      // through here.
      case e: Throwable =>
        val runtime = Duration(System.currentTimeMillis() - startTime, MILLISECONDS)
        e match {
          case ExhaustedReads => Right(ExhaustedReadsResult(chr, nReadsSeen, runtime))
          case ExhaustedSites => Right(ExhaustedSitesResult(chr, nReadsSeen, runtime))
          case _ => e.printStackTrace()
            Left(IncompleteResult(chr, nReadsSeen, runtime) -> e.getMessage)
        }
    } finally {
      sitesReader.close()
      readIter.close()
      reader.close()
      processMethylation.close()
      processEpialleles.close()
    }
  }
}

// Signals thrown to end processing normally, once either input runs out.
sealed trait ProcessSuccess extends Throwable

/**
 * Singleton signals, matched by identity in run's catch.
 */
case object ExhaustedReads extends Throwable with ProcessSuccess

case object ExhaustedSites extends Throwable with ProcessSuccess

/**
 * msgCtx prefixes toString, while messageContext always returns None. dataText gives the name,
 * read count and whole seconds separated by tabs.
 */
sealed abstract class Result(name: String, reads: BigInt, runtime: Duration, msgCtx: Option[String] = None) {
  protected def timeRepr: Duration => String = t => s"${t.toSeconds} seconds"
  def dataText: String = s"$name\t$reads\t${runtime.toSeconds}"
  def messageContext: Option[String] = None
  /**
   * For example, ExhaustedReadsResult("chr1", 10, 2500 ms) prints "Exhausted reads -- chr1: 10
   * reads in 2 seconds", because toSeconds truncates.
   */
  override def toString(): String = {
    val basic = s"$name: $reads reads in ${timeRepr(runtime)}"
    msgCtx.fold(basic)(ctx => s"$ctx -- $basic")
  }
}

final case class ExhaustedReadsResult(name: String, reads: BigInt, runtime: Duration, msgCtx: Option[String] = Some("Exhausted reads"))
  extends Result(name, reads, runtime, msgCtx)

final case class ExhaustedSitesResult(name: String, reads: BigInt, runtime: Duration, msgCtx: Option[String] = Some("Exhausted sites"))
  extends Result(name, reads, runtime, msgCtx)

final case class IncompleteResult(name: String, reads: BigInt, runtime: Duration, msgCtx: Option[String] = Some("Incomplete"))
  extends Result(name, reads, runtime, msgCtx)
