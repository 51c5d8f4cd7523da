package torravex.epiallele

import java.io.{BufferedWriter, File, FileWriter}

import scala.io.Source

import mouse.boolean._

import com.typesafe.scalalogging.StrictLogging

import epiinfo.BuildInfo
import torravex.ordByChrOrStr
import torravex.tools.IOTools

object UnionSingleFiles extends StrictLogging {

  /** Type for options/arguments parsed from command line */
  case class Config(
      dataRoot: File = new File(""), outfile: File = new File(""),
      mode: Option[String] = None, prefixes: Seq[String] = Seq(),
      suffix: Option[String] = None, cleanInput: Boolean = false)

  // Handy allusions
  val progName = UnionSingleFiles.toString
  val siteModeName = "sites"
  val episModeName = "epialleles"
  val outputPrefix = "all"

  /** Combine per-chromosome site call or epiallele files into a single file. */
  def main(args: Array[String]): Unit = {

    val parser = new scopt.OptionParser[Config](progName) {
      head(progName, BuildInfo.version)

      // Required main argument - path to folder/directory with files to combine.
      opt[File]('I', "input").required()
          .action{ (d, c) => c.copy(dataRoot = d) }
          .validate(d =>
            d.isDirectory.either(s"Data root path isn't a directory: ${d.getPath}", ()))
          .text("Path to main data folder, with files to merge")

      // Optional main argument - if unspecified, it's inferred from dataRoot.
      opt[File]('O', "output")
          .action{ (f, c) => c.copy(outfile = f) }
          .text("Path to file for output; can be inferred from input")

      // Provide one of these commands or explicitly give a suffix.
      // Indicate that single-loci methylation call data is being combined.
      cmd(siteModeName)
          .action{ (_, c) => c.copy(mode = Some(siteModeName)) }
          .text("Indicate that single-site methylation data is being combined")
      // Indicate that epilocus data is being combined.
      cmd(episModeName)
          .action{ (_, c) => c.copy(mode = Some(episModeName)) }
          .text("Indicate that epiallele call data is being combined")

      // Optionally specify chromosome names/prefixes of interest.
      opt[Seq[String]]('C', "chromNames")
          .action{ (chroms, conf) => conf.copy(prefixes = chroms) }
          .text("Names of chromosomes (calls file prefixes)")
      // If not using a command to indicate mode, you can provide the suffix manually.
      opt[String]("suffix")
          .action{ (s, c) => c.copy(suffix = Some(s)) }
          .text("Suffix to match for files to combine")

      // Optionally clean up raw files (those that were combined).
      opt[Unit]('X', "clean")
          .action{ (_, c) => c.copy(cleanInput = true) }
          .text("Remove input files (iff union operation succeeds)")

      version("version")
      help("help")
    }

    parser.parse(args, Config()).fold(
      println("Invalid usage; check help text with --help")
    ){ conf => {
      // Determine how to match files and do some logging.
      val modeMessage = s"choose '$siteModeName' for individual sites or '$episModeName' for epialleles"
      // Without suffix or command, the message itself ends up as the suffix to match.
      val suffix = conf.suffix.getOrElse(
            conf.mode.fold("No suffix defined and no command provided") { m =>
              // The mode is lowercased before matching, so it must equal one of the lowercase
              // command names.
              m.toLowerCase match {
                case `siteModeName` => callsFileSuffix
                case `episModeName` => episFileSuffix
                case _ => throw new Exception(
                    s"No suffix defined, and unrecognized command ('$m') " +
                        s"provided; provide match suffix or $modeMessage")
          }})
      // With no prefixes given, only names starting with "chr" are taken; otherwise a file needs
      // any one of the given prefixes.
      val matchesPrefix: File => Boolean = conf.prefixes.isEmpty.fold(
        _.getName.startsWith("chr"), f => conf.prefixes.exists(f.getName.startsWith))
      val useFile: File => Boolean = f => matchesPrefix(f) && f.getPath.endsWith(suffix)

      logger.info("Merging inputs from: {}", conf.dataRoot)
      logger.debug(conf.prefixes.isEmpty.fold(
        "Matching any prefix",
        s"Matching ${conf.prefixes.size} prefixes: ${conf.prefixes.mkString(", ")} "))

      // Do the file matching and organize output handle/path.
      val infiles = conf.dataRoot.listFiles.toList filter useFile
      if (infiles.isEmpty) { logger.warn("No matched files") } else {
        // Files are concatenated in the order returned here, not in listFiles order; the sort key
        // drops the suffix, so only the leading name part is compared.
        val (fs, byChr) = ordByChrOrStr(infiles, (f: File) => f.getName.stripSuffix(suffix))
        if (!byChr) { logger.warn("Chromosome-based ordering of input files failed") }
        val outfile: File = IOTools.liftMaybePath(conf.outfile) getOrElse
            // The default output name starts with "all", so under the default "chr" rule a rerun
            // won't read it back as input; for suffix ".txt" this is "all.txt" in the input
            // folder.
            new File(conf.dataRoot, s"$outputPrefix$suffix")

        // Report and then do the work.
        logger.info("Combining {} files", infiles.size)
        logger.debug("{}", infiles mkString ", ")

        IOTools.safeMkdirParent(outfile)
        // FileWriter truncates any existing file at this path.
        val out = new BufferedWriter(new FileWriter(outfile))

        val success: Boolean = {
          try {
            fs foreach { f => {
              logger.debug("Processing: {}", f.getPath)
              // getLines strips line terminators, so each line is written back with exactly one
              // platform line separator.
              val src = Source.fromFile(f)
              try src.getLines foreach { l =>
                out.write(l)
                out.newLine()
              } finally src.close()
            }}
            true
          } catch { case e: Throwable => {
            logger.error(e.getMessage)
            false
          }} finally { out.close() }
        }

        // Inputs are deleted only when every line was written without error, so a failed union
        // keeps its sources.
        if (conf.cleanInput) {
          if (success) {
            logger.info("Cleaning up")
            infiles foreach { _.delete }
          } else {
            logger.warn("Input union failed, skipping cleanup")
          }
        }
      }
    }}
  }
}
