/*
 * Command-line entry point that merges the records for the two strands of the same sites in one
 * input file. Scopt parses the arguments into a Config, checking that the input file exists and
 * that the format and data type are known. The format then picks either GFF key-value delimiters
 * or tabular end-position and delimiter settings for a StrandMerger. That merger is run on the
 * input, and the outcome is logged: faulty lines with the output path, an empty input, or success.
 */
package torravex.analysis

import java.io.File

import com.typesafe.scalalogging.StrictLogging

import mouse.boolean._

import epiinfo.BuildInfo
import torravex.formats
import torravex.analysis.CombineSiteRecords.StrandMerger
import torravex.tools.IOTools._

/**
  * Combine the data for each of the two strands of the same site(s).
  */
object CombineStrands extends StrictLogging {

  /**
   * Parsing starts from these defaults, so outfile stays an empty path unless -O is given.
   */
  case class Config(
      infile: File = new File(""), outfile: File = new File(""),
      dataType: String = "", dataFormat: String = "",
      intraKV: String = formats.defaultIntraKeyValueGFF,
      interKV: String = formats.defaultInterKeyValueGFF,
      hasEndPos: Boolean = true, tabularDelimiter: String = "\t")

  val fmtNames = Set("gff", "delim")
  /**
   * Used both by option validation and by the fallback case of the format match in main.
   */
  def fmtErrorMsg: String => String = fmt =>
    s"Unrecognized data format ('$fmt'); choose from: ${fmtNames.mkString(", ")}"

  val dataTypes = Map("sites" -> SingleSiteData, "epialleles" -> Epialleles)

  /**
   * Only the keys of known are checked; its values are ignored. For example, "Sites" lowercased to
   * "sites" gives Right(()), while "reads" gives a Left that lists the valid keys.
   */
  def validateCliArg[V]: (String, Map[String, V], String) => Either[String, Unit] =
    (arg: String, known: Map[String, V], optConcept: String) =>
      known.get(arg).fold[Either[String, Unit]](
        Left(s"Unknown $optConcept ($arg); choose from: ${known.keySet mkString ", "}"))(
        _ => Right(()))

  def main(args: Array[String]): Unit = {

    val progName = toString

    val parser = new scopt.OptionParser[Config](progName) {
      head(progName, BuildInfo.version)

      // With mouse's either, a true test gives Right(()) and a false one gives Left with the
      // message, which scopt reports as a usage error.
      opt[File]('I', "infile").required().action((f, c) => c.copy(infile = f)).
        validate(
          f => f.isFile.either(s"Missing input file: ${f.getPath}", ())).
        text("Path to file with data to merge by strand for the same site(s)")

      opt[File]('O', "outfile").action((f, c) => c.copy(outfile = f)).
        text("Path for output file; optional, can be derived from input")

      // Both action and validate lowercase the value, so "GFF" passes and later matches the "gff"
      // case.
      opt[String]('F', "format").required().action { (fmt, c) =>
        c.copy(dataFormat = fmt.toLowerCase)
      } validate {
        fmt => (fmtNames contains fmt.toLowerCase).either(fmtErrorMsg(fmt), ())
      } text "Specification of input (and output) data format"

      opt[String]('T', "dataType").required().action {
        (t, c) => c.copy(dataType = t.toLowerCase)
      } validate {
        t => validateCliArg(t.toLowerCase, dataTypes, "data type")
      } text "Specification type of data being combined"

      opt[Unit]("noEnd").action { (_, c) => c.copy(hasEndPos = false) }.
        text("Indicate that input data records lack field for end coordinate")

      opt[String]('D', "tabularDelimiter").action { (sep, c) =>
        c.copy(tabularDelimiter = sep)
      } text "Delimiter between data fields in each simple delimited text record"

      opt[String]("gffIntraKV").action { (sep, c) =>
        c.copy(intraKV = sep)
      } text "Delimiter within each GFF key-value pair"

      opt[String]("gffInterKV").action { (sep, c) =>
        c.copy(interKV = sep)
      } text "Delimiter between each GFF key-value pair"

    }

    // Parse yields None on bad arguments, and then only the hint is printed.
    parser.parse(args, Config()).fold(
      println("Invalid usage; check help text with --help")) { conf =>
      // "merged" goes before the file name's extension, e.g. "run.txt" becomes "run.merged.txt"
      // and "run.gff" "run.merged.gff", so the output never replaces the input.
      val outfile = liftMaybePath(conf.outfile) getOrElse StrandMerger.inferOutput(conf.infile)
      // This lookup always finds a key, because -T was validated against the same map.
      val dt = dataTypes(conf.dataType)
      val merge = conf.dataFormat match {
        case "gff" =>
          if (!conf.hasEndPos)
            logger warn "Lack of end position is invalid for GFF; ignoring no-end setting"
          StrandMerger(dt, (conf.intraKV, conf.interKV), outfile)(StrandMerger.FormatParamsGFF)
        case "delim" =>
          StrandMerger(dt, (conf.hasEndPos, conf.tabularDelimiter), outfile)(StrandMerger.FormatParamsTabular)
        case _ => throw new Exception(fmtErrorMsg(conf.dataFormat))
      }

      logger.info(s"Merging data for the same sites but from opposite strands: ${conf.infile.getPath}")
      // Left holds the rejected lines and the file still written; on Right, an empty result means
      // there was no input.
      merge(conf.infile).fold({ badsAndFile =>
        val maxErr = 5
        val numErr = badsAndFile._1.size
        val prefix = s"$numErr faulty input lines"
        // With 8 bad lines the warning reads "8 faulty input lines; here's a sample of 5:"
        // followed by the first five, while with 3 lines all three are listed.
        val suffix = (numErr > maxErr).fold(
          s"; here's a sample of $maxErr:\n${badsAndFile._1.toList.take(maxErr).mkString("\n")}",
          s":\n${badsAndFile._1.toList.mkString("\n")}")
        logger warn s"$prefix$suffix"
        logger.info(s"Output (dubious): ${badsAndFile._2.getPath}")
      }, { _.fold(logger warn "No merge -- empty input")(_ => logger.info("Success: merge complete")) })
    }
  }
}
