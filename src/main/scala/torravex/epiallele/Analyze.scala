package torravex.epiallele

import java.io.{
  BufferedWriter,
  File,
  FileWriter
}
import java.util.concurrent.{
  Executors,
  TimeUnit
}

import scala.concurrent.{
  Await,
  ExecutionContext,
  Future
}
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._
import scala.util.{
  Failure,
  Success
}

import cats.Alternative
import cats.data.NonEmptyList
import cats.instances.either._
import cats.instances.list._
import cats.instances.string._
import cats.syntax.eq._
import cats.syntax.show._
import com.typesafe.scalalogging.StrictLogging
import eu.timepit.refined.api.Refined
import htsjdk.samtools.SamReaderFactory
import mouse.boolean._

import torravex.analysis.{
  AnalysisToolkit,
  Chromosome,
  CombineSiteRecords
}
import torravex.epiallele.Epiallele.{
  EmitAllMultiple,
  EmitJustHead
}
import torravex.formats.{
  MethylDataRendering,
  EpialleleDataRendering
}
import torravex.summary.SiteCallsSummary
import torravex.tools.IOTools.{
  ExtantFile,
  DoubleRender,
  DoubleRenderR,
  liftMaybePath,
  safeMkdirParent
}
import torravex.tools.IOTools.ExtantFile.showExtantFile

/** Run the processing. */
object Analyze extends StrictLogging {

  private[this] val minsLeapYear = 31622400

  private[this] val firstHaltPoint = "chunks"
  private[this] val unionHaltPoint = "union"
  /**
   * The --through validation and the two exit checks below all use these names.
   */
  private[this] val halts = Set(firstHaltPoint, unionHaltPoint)

  /**
    * Data transfer object for basic information relevant across methylation/epiallele
    * calling process
    *
    * @param readsfile Alignments file from which to make calls
    * @param sitesfile File with genomic coordinates for sites of interest
    * @param callsOutFile Target file for per-site methylation calls
    * @param context Query/interrogation/target site type
    * @param rrbsFill Which type of sequencing data are we handling? (RRBS -> rrbsFill > 0; WGBS -> rrbsFill == 0)
    * @param strandMethod How to locate bases from each query site on alignment strand.
    * @param episOutFile File to which to write epiallele observation data
    * @param singleChromsFolder Folder for the per-chromosome output files; if unspecified, it's inferred
    *                           from the main output files
    * @param waitMins How long to wait for the program to run
    * @param cores Number of cores/processes to use in parallelizing the task
    * @param procChrs Whitelist of chromosome names to include (omit all others)
    * @param skipChrs Blacklist of chromosome names to omit (considering all others)
    * @param keepJunk Keep junk chromosomes
    * @param minBaseQuality Minimum Phred-scale base quality
    * @param minReadLength Minimum read (aligned portion) length to consider.
    * @param minCallsPdr Minimum number of methylation calls on a read for it to contribute to PDR calculation
    * @param maxSnpsPdr Maximum number of SNP calls at target sites on a read for it to contribute to PDR calculation
    * @param onePdr Attribute PDR status only to the first query site covered by each read.
    * @param minCallsEpi Minimum number of methylation calls to make an epiallele observation
    * @param oneEpi Attribute epialleles only to the first query site covered by each read.
    * @param outputAsGFF Request for textual output data format; expected to be one of
    *                                    "both", "sites", "epialleles", "epis", or the default, ""
    * @param through Name of stage after which to stop processing
    * @param summarize Whether to write a summary of the methylation calls
    * @param processLogfile File to write out summary of the number of reads processed per chromosome
    *                       as well as how long processing took, by chromosome.
    * @param doEpiStats Whether to calculate epiallele diversity statistics
    * @param epiStatsFile Path to which to write epiallele diversity analysis results; if unspecified
    *                     but doEpiStats is true, result is written to epiallele_statistics.txt
    *                     in the epialleles folder
    * @param mergeSites Whether to merge methylation calls on opposite strands from the same site
    * @param mergedCallsFile Path to which to write file with methylation calls merged within site
    * @param mergedEpisFile Path to which to write file with epiallele observations merged within site
    */
  case class Config(
                         readsfile: File = new File(""),
                         sitesfile: File = new File(""),
                         callsOutFile: File = new File(""),
                         context: String = "",
                         rrbsFill: Int = -1,
                         strandMethod: String = "",
                         episOutFile: File = new File(""),
                         singleChromsFolder: File = new File(""),
                         waitMins: Int = minsLeapYear,
                         cores: Int = 1,
                         procChrs: Seq[String] = Seq(),
                         skipChrs: Seq[String] = Seq(),
                         keepJunk: Boolean = false,
                         minBaseQuality: Int = 20,
                         minReadLength: Int = 20,
                         minCallsPdr: Int = 4,
                         maxSnpsPdr: Int = 0,
                         onePdr: Boolean = false,
                         minCallsEpi: Int = 2,
                         oneEpi: Boolean = false,
                         outputAsGFF: String = "",
                         through: Option[String] = None,
                         summarize: Boolean = true,
                         processLogfile: File = new File(""),
                         doEpiStats: Boolean = true,
                         epiStatsFile: File = new File(""),
                         mergeSites: Boolean = true,
                         mergedCallsFile: File = new File(""),
                         mergedEpisFile: File = new File("")
                       )

  /**
   * "" maps to rows for both outputs, "both" to GFF for both, and "sites" to GFF calls with row
   * epialleles. "epialleles" or "epis" map to row calls with GFF epialleles, and anything else
   * gives Left with the allowed choices.
   */
  private[this] def getRenders: String => Either[String,
    (MethylDataRendering.MethylRender, EpialleleDataRendering.EpialleleRender)] = request => {
    val bothGFF = "both"
    val sitesGFF = "sites"
    val episGFF = Seq("epialleles", "epis")
    if (request == "") {
      Right((MethylDataRendering.MethylRenderRow(), EpialleleDataRendering.EpialleleRenderRow()))
    } else if (request == bothGFF) {
      Right((MethylDataRendering.MethylRenderGFF(), EpialleleDataRendering.EpialleleRenderGFF()))
    } else if (request == sitesGFF) {
      Right((MethylDataRendering.MethylRenderGFF(), EpialleleDataRendering.EpialleleRenderRow()))
    } else {
      // The Boolean's either returns Right with the render pair when the request is an epiallele
      // alias, and Left with the message otherwise.
      episGFF.contains(request).either(
        s"Unrecognized renderer request: $request -- if specifying, choose from: " +
          (Seq(bothGFF, sitesGFF) ++ episGFF).mkString(", "),
        (MethylDataRendering.MethylRenderRow(), EpialleleDataRendering.EpialleleRenderGFF()))
    }
  }

  /** Define per-site methylation calling and summary, followed by block-parallelized epiallele processing. */
  def main(args: Array[String]): Unit = {

    val progName = "run"
    val parser = new scopt.OptionParser[Config](progName) {
      head(progName, epiinfo.BuildInfo.version)

      arg[File]("readsfile").required() action { (f, c) =>
        c.copy(readsfile = f)
      } validate { rf =>
        // isFile rejects directories as well as missing paths.
        if (rf.isFile) { success }
        else { failure(s"Missing reads file: ${rf.getPath}") }
      } text "REQUIRED: Path to sequencing reads file"

      arg[File]("sitesfile").required() action { (f, c) =>
        c.copy(sitesfile = f)
      } validate { sf =>
        if (sf.isFile) { success }
        else { failure(s"Missing sites file: ${sf.getPath}") }
      } text "REQUIRED: Path to tabix-indexed file of sites for which methylation status will be assessed."

      opt[String]('C', "context").required() action { (ctx, c) =>
        c.copy(context = ctx.toUpperCase)
      } validate { ctx =>
        // The value is upper-cased both here and in the action, so the lookup by context later
        // always uses the upper-case key.
        if (Preamble.callerFactories.keySet.contains(ctx.toUpperCase)) {
          success
        } else {
          failure(s"'$ctx' is not a valid query site context; these are supported: " +
            Preamble.callerFactories.keySet.mkString(", "))
        }
      } text "REQUIRED: Query site context to use"

      opt[String]('S', "strandMethod").required() action { (s, c) =>
        c.copy(strandMethod = s) } validate { s =>
        // strandMethods is a map, and contains tests its keys.
        if (Preamble.strandMethods.contains(s)) { success } else {
          failure(s"Invalid strand method ($s); choose one: ${Preamble.strandMethods.keySet.mkString(", ")}")
        }
      } text "REQUIRED: Use read tag information rather than ordinary method call to determine orientation"

      opt[Int]("rrbsFill").required() action { (b, c) =>
        c.copy(rrbsFill = b) } validate { b =>
        // The default of -1 fails this check, but the option is required, so the default is never
        // used.
        if (b >= 0) { success } else { failure(s"Negative RRBS fill-in: $b") }
      } text "REQUIRED: Number of bases at end of read to regard as unreliable, e.g. RRBS 'fill-in,' and thus ignore. Use 0 for WGBS."

      opt[File]('O', "output").required() action { (f, c) =>
        c.copy(callsOutFile = f) } text
        "REQUIRED: Path to file to which to write site-level methylation call tallies data"

      opt[String]("through") action { (haltName, c) =>
        c.copy(through = Some(haltName)) } validate { haltName =>
        // mouse's either gives Right(()) when the name is a known halt, which scopt treats as
        // success.
        halts.exists(_ === haltName).either(
          s"Illegalt halt point: $haltName --  choose from: ${halts.mkString(", ")}", ()) } text
        "Name of stage after which to stop processing"

      opt[File]("outputEpialleles") action { (f, c) =>
        c.copy(episOutFile = f) } text
        "Path to file to which to write epiallele observation tallies data"

      opt[Unit]("strandSpecific") action { (_, c) =>
        c.copy(mergeSites = false) } text "Indicate that strand merge should be skipped"

      opt[File]("mergedCallsFile") action { (f, c) =>
        c.copy(mergedCallsFile = f) } text "Path to which to write merge single-site calls; can be inferred"

      opt[File]("mergedEpisFile") action { (f, c) =>
        c.copy(mergedEpisFile = f) } text "Path to which to write merged epialleles; can be inferred"

      opt[File]("singleChromsFolder") action { (d, c) =>
        c.copy(singleChromsFolder = d) } text
        "Path to folder in which to place the per-chromosome output files; " +
          "this can be inferred from main output files."

      opt[Seq[String]]("procChrs") action { (cs, c) =>
        c.copy(procChrs = cs) } text
        "Comma-separated names of chromosomes to process (i.e., whitelist)"

      opt[Seq[String]]("skipChrs") action { (cs, c) =>
        c.copy(skipChrs = cs) } text
        "Comma-separated names of chromosomes to skip (i.e., blacklist)"

      opt[Int]('W', "wait") action { (t, c) =>
        c.copy(waitMins = t) } validate { t =>
        if (t >= 0) { success } else { failure(s"Cannot wait negative time: $t") }
      } text "Number of minutes to wait for the program to finish executing, default 2 hours."

      opt[Int]("cores") action { (nc, c) =>
        c.copy(cores = nc) } validate { nc =>
        if (nc > 0) { success } else { failure(s"Cores count must be positive; got $nc") }
      } text "Number of processing cores to use"

      opt[Int]('E', "minCallsEpi") action { (x, c) =>
        // The default of 2 is the smallest value accepted here.
        c.copy(minCallsEpi = x) } validate { x => if (x > 1) { success }
      else { failure("Minimum number of calls for epiallele must be greater than 1") }
      } text "Minimum number of calls from a read required in order to emit an epiallele value"

      opt[Unit]("oneEpi") action { (_, c) => c.copy(oneEpi = true) } text
        "Only attempt to emit epiallele from first site covered by read."

      opt[Unit]('J', "keepJunk") action { (_, c) => c.copy(keepJunk = true) } text
        "Keep junk chromosomes, suffixed with 'random' or prefixed with 'chrUn'"

      opt[Int]("minReadLength") action { (l, c) =>
        c.copy(minReadLength = l)
      } validate { l =>
        if (l >= 0) { success } else { failure(s"Negative min read length: $l") }
      } text "Minimum alignment length required to use a read."

      opt[Int]("minBaseQuality") action { (q, c) =>
        c.copy(minBaseQuality = q) } validate { q =>
        if (q >= 0) { success } else { failure(s"Negative minimum quality: $q") }
      } text "Minimum quality required for a read to be used for analysis"

      opt[Unit]("ondePdr") action { (_, c) =>
        c.copy(onePdr = true) } text "Attribute read's PDR status only to first site covered"

      opt[Int]("minCallsPdr") action { (x, c) =>
        c.copy(minCallsPdr = x) } validate { x =>
        if (x < 0) { failure(s"Min calls for PDR must be nonnegative; got $x") } else { success } }  text
        "Minimum number of methylation calls that must be made on a read for it to contribute to PDR calculation"

      opt[Int]("maxSnpsPdr") action { (x, c) =>
        c.copy(maxSnpsPdr = x) } validate { x =>
        if (x < 0) { failure(s"Max SNPs for PDR must be nonnegative; got $x") } else { success } } text
        "Maximum number of SNP calls at target sites allowed on a read for it to contribute to PDR calculation"

      opt[String]("outputAsGFF") action { (gff, c) =>
        // The same function is used here and again at startup, so any accepted value resolves to a
        // render pair there too.
        c.copy(outputAsGFF = gff) } validate { gff => getRenders(gff).fold(failure(_), _ => success) } text
        "Which output file type(s) to output as GFF"

      opt[Unit]("skipSummary") action { (_, c) =>
        c.copy(summarize = false) } text
        "Path to which to write summary file; if unspecified, no summarization is performed."

      opt[File]("processLogfile") action { (f, c) =>
        c.copy(processLogfile = f) } text
        "Path to which to write processing performance statistics summary"

      opt[Unit]("noEpiStats") action { (_, c) =>
        c.copy(doEpiStats = false) } text "Skip calculation of epiallele diversity statistics"

      opt[File]("epiStatsFile") action { (f, c) =>
        c.copy(epiStatsFile = f) } text
        "Path to file to which to write epiallele diversity analysis results; can be derived from initial epialleles file"
    }

    // Use the parser to potentially modify the configuration, and proceed if we're still good to go.
    parser.parse(args, Config()) match {
      case None =>
        // Presume parser has provided error message(s) to STDERR.
        torravex.throwIllegalUsage(progName)
      case Some(conf) =>
        // The default "" always maps to Right, and any other value passed the parser's check, so
        // this throw is not reached for a parsed config.
        val (methylRender, epiRender) = getRenders(conf.outputAsGFF).fold(e => throw new Exception(e), rs => rs)

        // Disallow specification of both white- and blacklist for chromosome filtration.
        if (conf.procChrs.nonEmpty && conf.skipChrs.nonEmpty) {
          // Whitelist and blacklist are mutually exclusive. The check happens after parsing
          // because scopt validates each option on its own.
          throw new IllegalArgumentException("Cannot specify chromsome whitelist AND blacklist")
        }

        // Both filters keep the header order. Whitelisted names absent from the header are dropped
        // without notice.
        val filterChroms = if (conf.procChrs.nonEmpty) {
          xs: Seq[String] => xs.filter(conf.procChrs.contains)
        } else if (conf.skipChrs.nonEmpty) {
          xs: Seq[String] => xs.filterNot(conf.skipChrs.contains)
        } else {
          cs: Seq[String] => cs
        }

        // Both lookups are safe to apply directly because the parser already checked these keys.
        val isReverse = Preamble.strandMethods(conf.strandMethod)
        val caller = Preamble.callerFactories(conf.context)(conf.minBaseQuality.toByte, isReverse)

        val chromosomes: Option[List[String]] = {
          // reads stays None if open throws, so the finally block closes only a reader that was
          // actually opened. Exceptions propagate rather than yielding None.
          var reads: Option[htsjdk.samtools.SamReader] = None
          try {
            reads = Some(SamReaderFactory.makeDefault.open(conf.readsfile))
            val (res, ordUsedChr) = torravex.ordByChrOrRaw {
              reads.get.getFileHeader.getSequenceDictionary.getSequences.asScala.toList.map(_.getSequenceName)
            }
            // The flag is false when the chromosome-aware ordering could not be applied and the
            // raw names were sorted instead.
            if (!ordUsedChr) {
              logger.warn("Chromosome ordering failed; sorting by raw reference sequence names")
            }
            Some(res.toList)
          } finally {
            reads.foreach(_.close)
          }
        }
        chromosomes match {
          case None =>
            println(s"Failed to parse chromosomes from header in reads file: ${conf.readsfile.getPath}")
          case Some(chroms) =>
            // The junk filter is applied after the white/blacklist, so a whitelisted junk
            // chromosome is still dropped unless keepJunk is set.
            val isJunk: String => Boolean = if (conf.keepJunk) { _ => false } else {
              isJunkChromosome
            }
            val finalChroms = filterChroms(chroms).filterNot(isJunk)
            logger.info(s"Processing ${finalChroms.size} chromosomes: ${finalChroms.mkString(", ")}")

            val maybeEpisFile = liftMaybePath(conf.episOutFile)
            maybeEpisFile.foreach { f =>
              // Paths are compared as strings exactly as given.
              if (f.getPath == conf.callsOutFile.getPath) {
                throw new IllegalArgumentException(
                  s"Merged calls output target matches merged epialleles output target: ${f.getPath}")
              }
            }

            val ioMgr = new IOManager(conf.callsOutFile,
              maybeEpisFile,
              liftMaybePath(conf.singleChromsFolder))
            // Check predictable temporary files against both final output files.
            if (finalChroms.map(chrName => ioMgr.callsFile(chrName).getPath).contains(conf.callsOutFile.getPath)) {
              throw new IllegalArgumentException(
                s"Final calls output file matches a single-chromosome output file: ${conf.callsOutFile.getPath}")
            }
            maybeEpisFile.foreach { f =>
              // episFile gives an Option per chromosome; flatten drops chromosomes without an
              // epiallele file.
              if (finalChroms.map(chrName => ioMgr.episFile(chrName).map(_.getPath)).flatten.contains(f.getPath)) {
                throw new IllegalArgumentException(
                  s"Final epialleles output file matches a single-chromosome output file: ${f.getPath}")
              }
            }

            val makeProc = (chr: String) =>
              new Processor(chr, conf.context, conf.readsfile, conf.sitesfile, caller,
                conf.onePdr, conf.minCallsPdr, conf.maxSnpsPdr)

            // Each chromosome is one Future on this fixed pool, so at most `cores` chromosomes are
            // processed at once.
            val execService = Executors.newFixedThreadPool(conf.cores)
            implicit val ec = ExecutionContext.fromExecutor(execService)

            // With oneEpi, minCallsEpi plays no part in choosing the emitter; run passes it on to the
            // epiallele file, which drops epialleles of fewer calls.
            val emitEpis: MaybeEmitEpi = if (conf.oneEpi) { EmitJustHead.emit(_) }
            else { EmitAllMultiple(conf.minCallsEpi).emit(_) }

            // Future.sequence keeps the order of finalChroms in its result list.
            val result = Future.sequence(finalChroms.map { chr =>

              // Output paths are resolved on the calling thread before each Future is created.
              val chrCallsFile = ioMgr callsFile chr
              logger.debug(s"Calls file for $chr: ${chrCallsFile.getPath}")
              val maybeChrEpisFile = ioMgr episFile chr
              maybeChrEpisFile.foreach(f => logger.debug(s"Epialleles file for $chr: ${f.getPath}"))

              Future {
                makeProc(chr).run(conf.minReadLength,
                  conf.rrbsFill,
                  conf.minCallsEpi,
                  chrCallsFile,
                  maybeChrEpisFile)(
                  methylRender,
                  epiRender,
                  emitEpis)
              }
            })

            // The report runs on the pool, so main waits for it before shutting the pool down.
            val reported = result.andThen {
              case Success(chrRes) =>

                // Each per-chromosome outcome is an Either; separate puts the Lefts in failures
                // and the Rights in successes. A failure is a (result, error) pair, and only its
                // result part goes to the process log.
                val (failures, successes) = Alternative[List].separate(chrRes.toList)
                logger.info(s"${successes.size} chromsomes succeeded and ${failures.size} failed.")

                failures.map { case (res, err) => logger.info(s"$res -- $err") }

                // Any success other than exhausted reads or exhausted sites is unexpected.
                successes.map {
                  case r @ (_: ExhaustedReadsResult | _: ExhaustedSitesResult) =>
                    logger.debug(s"$r")
                  case r =>
                    throw new Exception(s"Unexpected result: $r")
                }

                // Write each result with a flag for whether it failed.
                liftMaybePath(conf.processLogfile).map { f =>
                  safeMkdirParent(f)
                  logger.info(s"Writing processing performance summary: ${f.getPath}")
                  // Failed chromosomes get flag 1 and succeeded ones flag 0. All failures are
                  // written before all successes, so rows are not in chromosome order.
                  val allRes = failures.unzip._1.iterator.zip(Iterator.continually(1)) ++
                    successes.iterator.zip(Iterator.continually(0))
                  val logProcSummOut = new BufferedWriter(new FileWriter(f))
                  try {
                    logProcSummOut.write(Seq("chr", "reads", "seconds", "failed").mkString("\t"))
                    logProcSummOut.newLine()
                    allRes.foreach { case (r, flag) =>
                      // dataText must supply the chr, reads and seconds columns, tab-separated, to
                      // line up with the header written above.
                      logProcSummOut.write(s"${r.dataText}\t$flag")
                      logProcSummOut.newLine()
                    }
                  } finally { logProcSummOut.close() }
                }

              case Failure(e) => println(s"Fail: $e")
            }
            // Await.result throws TimeoutException once waitMins elapse, and rethrows if a
            // chromosome's Future failed. A wait of 0 times out at once unless every chromosome
            // has already finished.
            try Await.result(reported, Duration(conf.waitMins, TimeUnit.MINUTES))
            finally {
              logger.info("Shutting down execution service")
              // Pool threads are non-daemon, so the pool has to be shut down for the JVM to exit,
              // also when the wait above throws.
              execService.shutdown()
            }
            logger.info("Finished primary processing")

            def warnUnionErrs(dataName: String, chrs: Iterable[String]): Unit = {
              logger.warn(s"${chrs.size} chromosome(s) missing from union of $dataName data: ${chrs.mkString(", ")}")
            }

            // Halting here exits before the summary, the unions and the temp-folder removal, so
            // the per-chromosome output files stay on disk.
            conf.through.fold(()) { halt => if (halt === firstHaltPoint) {
              logger debug "Requested only primary processing"
              logger info "COMPLETE"
              System.exit(0)
            }}

            if (conf.summarize) {
              // Use the larger/unioned (methylation calls) file to infer output path.
              val summaryImplier = conf.callsOutFile
              // The file name is split on dots, so a dot in a directory name does not count. For
              // example, "out/calls.tsv" gives "out/calls.summary.tsv", while a name with no dot
              // gives None and the summary is skipped.
              val summFpFields = summaryImplier.getName.split("\\.").toSeq
              val maybeSummFile = (summFpFields.size > 1).option {
                new File(summaryImplier.getParentFile, (summFpFields.init ++ Seq("summary", summFpFields.last)).mkString("."))
              }
              maybeSummFile.fold(
                logger.error(s"Skipping summary (could not infer summary path from main target: $summaryImplier)")) {
                summFile =>
                  logger info "Summarizing methylation"
                  val readMethylData: String => (Int, Int) = l => methylRender.readMethylPair(l)
                  // unsafeApply skips the refinement predicate check on 5.
                  val renderDouble: DoubleRender = new DoubleRenderR(Refined.unsafeApply(5))
                  // This reads the per-chromosome calls files, so it has to run before the union
                  // step below, which calls cleanSites on success.
                  val summRes = SiteCallsSummary.writeSummary(summFile,
                    finalChroms.map(chrName => ioMgr.callsFile(chrName)),
                    conf.context)(
                    Chromosome.fromCallsFilename,
                    readMethylData, Chromosome.ordChr, renderDouble)
                  logger info s"Summary complete: ${summFile.getPath}"

                  // Log any errors encountered during summary.
                  summRes.left.map { fileErrPairs =>
                    logger.error(s"Errors during summarization: ${fileErrPairs.map { case (f, errMsg) =>
                      s"$errMsg (${f.getPath})"
                    }.toList.mkString(", ")}")
                  }
              }
            }

            // On Left, the chromosomes missing from the union are logged, the per-chromosome site
            // files are kept, and None results. With mergeSites on, that None makes the merge step
            // throw.
            val maybeCallsUnion: Option[File] = ioMgr unionCalls finalChroms fold(
              missing => { warnUnionErrs("individual sites", missing); None },
              outIns => { logger info s"All sites data: ${outIns._1.getPath}"; ioMgr cleanSites finalChroms; Some(outIns._1) }
            )
            // None means there is no epiallele union at all. On Left, the configured epiallele
            // target is still used if one exists, and the per-chromosome epiallele files are kept
            // because cleanEpis is only called on Right.
            val epiUnionRes: Option[Either[String, File]] = ioMgr unionEpialleles finalChroms match {
              case None => logger.debug("No epiallele union result"); None
              case Some(res) => res match {
                case Left(missing) =>
                  warnUnionErrs("epiallele", missing)
                  Some(ioMgr.maybeEpiTarget.toRight("Expected epiallele merge file but found none"))
                case Right(outIns) =>
                  logger.info(s"Epiallele merge result: ${outIns._1.getPath}")
                  ioMgr.cleanEpis(finalChroms)
                  Some(Right(outIns._1))
              }
            }

            // With the merges, we also want to remove the temporary (chunks) folder.
            ioMgr.removeTempFolder()

            // Halting here keeps the unioned outputs but skips the strand merges and the diversity
            // statistics.
            conf.through.fold(()) { halt => if (halt === unionHaltPoint) {
              logger debug "Requested halt after union of per-block results"
              logger info "COMPLETE"
              System.exit(0)
            }}

            // Limit how many faulty lines are shown in a merge error message.
            val maxNumErr = 5
            // With 7 faulty lines the message reads "7 faulty lines; first 5:" followed by five
            // lines. With 3, it reads "3 faulty lines:" followed by all three.
            def simplifyParseRes[A](x: Either[NonEmptyList[String], A]): Either[String, A] = {
              x.left.map { (bads: NonEmptyList[String]) =>
                val numBad = bads.size
                val prefix = s"$numBad faulty lines"
                if (numBad > maxNumErr) {
                  s"$prefix; first $maxNumErr:\n${bads.toList.take(maxNumErr).mkString("\n")}"
                } else {
                  s"$prefix:\n${bads.toList.mkString("\n")}"
                }
              }
            }

            // At this point, we have all data initially routed to single destinations.
            // Process merges as requested, or skip.
            val maybeEpiMerge = if (conf.mergeSites) {

              // Merge records from opposite strands at same site.
              val callsMergeInput = maybeCallsUnion.getOrElse(
                throw new Exception("No single-site calls file to use as merge input"))

              // An explicitly given path wins. Otherwise the path is inferred as CombineStrands
              // infers it: "all.tsv" becomes "all.merged.tsv", and "all" becomes "all.merged".
              def makeMergePath(maybeF: File, unmerged: File): File =
                liftMaybePath(maybeF).getOrElse(CombineSiteRecords.StrandMerger.inferOutput(unmerged))

              // The merge format follows the calls render type; any other render subtype stops the
              // run.
              val merger: CombineSiteRecords.MethylMerger = methylRender match {
                case _: MethylDataRendering.MethylRenderRow => CombineSiteRecords.MethylMergeDelimited(true)
                case _: MethylDataRendering.MethylRenderGFF => CombineSiteRecords.MethylMergeGff()
                case _ => throw new Exception("Single-site render match failed, so merge strategy cannot be inferred.")
              }

              val ssMergeOut = makeMergePath(conf.mergedCallsFile, callsMergeInput)
              logger.info(s"Starting individual site calls strand merger: $callsMergeInput")
              // The merger yields Left with the faulty lines, or Right(None) for empty input.
              // Empty input only logs a warning and processing continues.
              simplifyParseRes(merger(callsMergeInput, ssMergeOut)).fold(
                msg => throw new Exception(s"Individual site calls strand merger failed -- $msg"),
                _.fold(logger warn "No merge -- empty input")(f => logger info s"Success: ${f.getPath}"))

              // An epiallele merge happens only when an epiallele output path was given. The
              // merged path is what the merged statistics read later.
              maybeEpisFile.map { f =>
                val epiComb = epiRender match {
                  case _: EpialleleDataRendering.EpialleleRenderRow => CombineSiteRecords.EpialleleMergeDelimited(true)
                  case _: EpialleleDataRendering.EpialleleRenderGFF => CombineSiteRecords.EpialleleMergeGff()
                  case _ => throw new Exception("Epiallele render match failed, so merge strategy cannot be inferred.")
                }
                // Choose output path for epiallele merge and execute merge.
                val missingEpiFileMessage = "No epiallele union file to merge"
                // This is Some(Left) when the epiallele union missed chromosomes and no epiallele
                // target was configured.
                val episMergeInput = epiUnionRes.getOrElse(throw new Exception(missingEpiFileMessage))
                  .fold(msg => throw new Exception(s"$missingEpiFileMessage -- $msg"), f => f)

                val epiMergeOut = makeMergePath(conf.mergedEpisFile, episMergeInput)
                logger.info(s"Starting epialleles strand merger, writing: $epiMergeOut")
                simplifyParseRes(epiComb(episMergeInput, epiMergeOut)).fold(
                  msg => throw new Exception(s"Epiallele calls strand merger failed -- $msg"),
                  _ => logger.info("Success: epiallele strand merger"))
                epiMergeOut
              }
            } else { None }

            ioMgr.episFolder match {
              case None => logger debug "No epiallele processing, so no epiallele statistics"
              case Some(epiDir) =>

                if (conf.doEpiStats) {
                  logger info "Starting: epiallele diversity analysis"
                  def runEpisStats(dataFile: ExtantFile, statFile: File)(calc: (ExtantFile, File) => Unit): Unit = {
                    logger.info(s"Analyzing records: ${dataFile.show}")
                    calc(dataFile, statFile)
                    logger.info(s"Success -- epiallele statistics: ${statFile.getPath}")
                  }

                  // Unmerged data still carry strand, while strand-merged data do not.
                  val (calcEpiStatStranded, calcEpiStatMerged) = epiRender match {
                    case _: EpialleleDataRendering.EpialleleRenderRow =>
                      ((x: ExtantFile, outfile: File) =>
                        AnalysisToolkit.processBED3EpisTabular(x, outfile, hasStrand = true),
                      (x: ExtantFile, outfile: File) =>
                        AnalysisToolkit.processBED3EpisTabular(x, outfile, hasStrand = false)
                        )
                    case _: EpialleleDataRendering.EpialleleRenderGFF =>
                      ( AnalysisToolkit.processBED3EpisGFF(_: ExtantFile, _: File),
                        AnalysisToolkit.processBED3EpisGFF(_: ExtantFile, _: File, hasStrand = false))
                    case _ => throw new Exception("Could not determine epiallele output format to parse for analysis")
                  }

                  val epiDataFile = epiUnionRes.getOrElse(throw new Exception("Missing epiallele calls file to merge"))
                    .fold(msg => throw new Exception(s"Cannot calculate epiallele statistics: $msg"), ExtantFile.unsafe)
                  val epiStatOutfile = liftMaybePath(conf.epiStatsFile).getOrElse(
                    new File(epiDir, "epiallele_statistics.txt"))
                  runEpisStats(epiDataFile, epiStatOutfile)(calcEpiStatStranded)

                  if (conf.mergeSites) {
                    val epiMergedDataFile = ExtantFile.unsafe(
                      maybeEpiMerge.getOrElse(throw new Exception("Missing strand-merged epialleles file")))
                    val epiMergedStatOutfile = new File(epiDir, "epiallele_statistics.merged.txt")
                    runEpisStats(epiMergedDataFile, epiMergedStatOutfile)(calcEpiStatMerged)
                  }

                  logger.info("Complete: epiallele diversity analysis")
                } else {
                  // Epiallele stats not requested, so shouldn't have statistics path specified.
                  liftMaybePath(conf.epiStatsFile) match {
                    case None => logger.debug("Requested no epiallele statistics, skipping")
                    case Some(_) =>
                      logger.warn(s"Provided epiallele statistics path (${conf.epiStatsFile.getPath}) but requested no processing; skipping")
                  }
                }
            }

            logger info "COMPLETE"
        }
    }
  }
}
