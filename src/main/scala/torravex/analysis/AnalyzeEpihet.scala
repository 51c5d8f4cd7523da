package torravex.analysis

import java.io.File

import com.typesafe.scalalogging.StrictLogging
import epiinfo.BuildInfo
import torravex.tools.IOTools
import torravex.tools.IOTools.ExtantFile
import mouse.boolean._
import scopt.OptionParser

/**
  * Module for epiallelic heterogeneity analysis main method and supporting components.
  */
object AnalyzeEpihet extends StrictLogging {

  /**
    * Command-line configuration for analysis of epiallelic heterogeneity
    *
    * @param infile Path to file to process
    * @param outfile Path to output file to write
    * @param delimiter Text delimiter between fields in each line of data
    * @param gff Whether this is GFF data
    * @param hasStrandCol Whether each input record contains a strand column
    */
  case class Config(
    infile:       File = new File(""),
    outfile:      File = new File(""),
    delimiter:    String = "\t",
    gff:          Boolean = false,
    hasStrandCol: Boolean = false)

  def main(args: Array[String]): Unit = {
    val progName = this.toString
    
    val parser: OptionParser[Config] = new OptionParser[Config](progName) {
      head(progName, BuildInfo.version)

      // The run is refused unless the path is an existing regular file, which is why
      // ExtantFile.unsafe is reached only with such a file.
      opt[File]('I', "infile").required().action((f, c) => c.copy(infile = f)).validate(f =>
        f.isFile.either(
          s"Not a file: ${f.getPath}", ())).
        text("Path to file with epiallele call data")

      opt[File]('O', "outfile").required().action((f, c) => c.copy(outfile = f)).
        text("Path to output file")

      opt[String]('D', "delimiter").action((d, c) => c.copy(delimiter = d)).
        text("Separator between data fields in each line")

      opt[Unit]("gff").action((_, c) => c.copy(gff = true)).
        text("Indicate that input is GFF; output will then be, too.")

      // This flag is read only on the tabular path; GFF input ignores it.
      opt[Unit]("hasStrandCol").action((_, c) => c.copy(hasStrandCol = true)).
        text("Indicate that each input record contains strand column")

      help("help")
      version("version")
      // Both --version and --info print the same version text.
      version("info")
    }

    // scopt returns None when arguments are invalid, so bad usage only prints this message and
    // returns normally rather than throwing.
    parser.parse(args, Config()).fold(println("Invalid usage; please check help text with --help")) { conf =>
      // This check runs before the output parent directory is made, so a GFF run with a non-tab
      // delimiter fails without creating anything.
      if (conf.gff && conf.delimiter != "\t") {
        throw new IllegalArgumentException("GFF delimiter must be tab; " +
          s"got ${conf.delimiter}")
      }
      IOTools.safeMkdirParent(conf.outfile)
      logger.info("Analyzing epiallele heterogeneity")
      val infile = ExtantFile.unsafe(conf.infile)
      if (conf.gff) {
        if (conf.delimiter != "\t") {
          throw new IllegalArgumentException(
            s"GFF delimiter must be tab; got ${conf.delimiter}")
        } else {
          logger.debug("Using GFF format")
          AnalysisToolkit.processBED3EpisGFF(infile, conf.outfile)
        }
      } else {
        logger.debug("Using tabular format")
        AnalysisToolkit.processBED3EpisTabular(
          infile, conf.outfile, conf.hasStrandCol, conf.delimiter)
      }
      logger.info("COMPLETE: {}", progName)
    }
  }

}
