package torravex

import java.io._
import mouse.boolean._
import scala.language.postfixOps
import scala.sys.process._

import cats.implicits._
import com.typesafe.scalalogging.StrictLogging
import epiinfo.BuildInfo
import htsjdk.samtools.reference._

object IndexSites extends StrictLogging {

  type LineData = (Int, Strand.Strand, String)
  
  case class Config(contexts: Seq[String] = Seq(), compress: Int = -1,
    infile: File = new File(""), outfile: File = new File(""), seqnames: Seq[String] = Seq(),
    truncateNamesAtWhitespace: Boolean = true)
  
  def main(args: Array[String]) = {
    
    val progName = "index"
    
    val parser = new scopt.OptionParser[Config](progName) {
      head(progName, BuildInfo.version)
      
      opt[Seq[String]]('C', "contexts").required() action { (ctxs, conf) =>
          conf.copy(contexts = ctxs)
      } text("Plus-strand sequence contexts to index")
      
      opt[File]('I', "infile").required() action { (f, c) =>
        c.copy(infile = f) 
      } validate { f => 
        f.isFile either(s"Missing input file: ${f}", ())
      } text("Path to FASTA file with sequences to index")
      
      opt[File]('O', "outfile").required() action { (f, c) =>
        c.copy(outfile = f) 
      } text("Path to output file")
      
      // Optional arguments
      opt[Seq[String]]('S', "seqnames") action { (seqs, conf) =>
        conf.copy(seqnames = seqs)
      } text("Names of sequences that should be processed")
      
      opt[Unit]("useFullNames") action { (_, c) =>
        c.copy(truncateNamesAtWhitespace = false)
      } text("Specify false for FastaSequenceFile constructor's truncateNamesAtWhitespace.")
      
      opt[Int]("compress") action { (i, c) =>
        c.copy(compress = i) 
      } validate { c =>
        List(-1, 0, 1).contains(c) either(
          s"Illegal compression value ($c); choose from [-1, 0, 1]", ())
      } text("Compress the output file with tabix; use 0 for optional, 1 for required")
      
    }
    
    parser.parse(args, Config()).fold(throwIllegalUsage(progName)) { conf => {
      
      val compressAsDesired: File => Unit = if (conf.compress == -1) {
        (f: File) => logger.debug("No compression requested; skipping")
      } else {
        // Ensure that bgzip and tabix are available
        val maybeCmds: Either[String, (File => String, File => String)] = for {
          // An exit code of zero from "which" means the tool is on the PATH. The Either stops at
          // the first missing tool, so only that message is reported.
          bgz <- ("which bgzip".! == 0) either ("Missing bgzip", (f: File) => s"bgzip $f")
          tbx <- ("which tabix".! == 0) either ("Missing tabix", 
            (f: File) => s"tabix -s 1 -b 2 -e 2 $f.gz")
        } yield (bgz, tbx)
        (maybeCmds, conf.compress) match {
          // With the optional setting, a missing tool only logs a warning and compression becomes
          // a no-op.
          case (Left(msg), 0) => 
            logger.warn("Will skip compression: {}", msg)
            (f: File) => ()
          case (Left(msg), 1) => throw new Exception(msg)
          case (Right((getBgzipCmd, getTabixCmd)), compFlag) => {
            // Build a closure to handle the compression calls.
            // A non-zero exit stops the calls and goes to the handler, so tabix never runs on a
            // file that bgzip failed to write.
            val exec = (f: File) => {
              val bgzipCmd = getBgzipCmd(f)
              logger.info("Running: {}", bgzipCmd)
              if ((bgzipCmd !) != 0) throw new Exception(s"Failed: $bgzipCmd")
              
              val tabixCmd = getTabixCmd(f)
              logger.info("Running: {}", tabixCmd)
              if ((tabixCmd !) != 0) throw new Exception(s"Failed: $tabixCmd")
            }
            val handle = compFlag match {
              case 0 => (e: Throwable) => logger.warn("Error during compression: {}", e.getMessage) 
              case 1 => (e: Throwable) => throw e
              // Validation limits compress to -1, 0 or 1, and -1 is handled above, so only 0 or 1
              // arrive here.
              case _ => throw new Exception(s"Illegal compression optarg: ${conf.compress}")
            }
            (f: File) => try {
              exec(f)
            } catch {
              case e: Throwable => handle(e)
            }
          }
        }
      }
      
      // FIXME: make this an argument.
      val delimiter = "\t"
      
      // This is the function that will determine if the sequence in a FASTA record
      // is to be searched or not. If no sequence names are given, then all sequences
      // are to be searched.
      val shouldSearch: String => Boolean = if (conf.seqnames.isEmpty) (_ => true) else {
        // Names are matched after whitespace truncation unless --useFullNames is given.
        val ns = conf.seqnames.toSet;
        ns.contains(_)
      }
      
      val processSequence = conf.contexts.toList.toNel match {
        case Some(ctxs) => Indexer.createHitFinder(ctxs)
        case None => throw new Exception("No contexts provided")
      }
      
      // Output must be ordered by position within each sequence for tabix. Hits merged from
      // several contexts are therefore always re-sorted.
      def sortHits: List[Indexer.ContextResults] => List[LineData] = (results: List[Indexer.ContextResults]) => {
        // If there's a single set of results, we may need to sort; if multiple, we must sort.
        results match {
          case Nil => throw new Exception("No results!")
          
          case res :: Nil => 
            if (res.presorted) res.hits else { res.hits sortBy { _._1 } }
          
          // sortBy is stable, so hits at the same position keep the order of their contexts.
          case _ => results.flatMap { _.hits } sortBy { _._1 }
          
        }
      }
      
      def buildLineMaker(seqname: String):
          ((Int, Strand.Strand, String)) => String = {
        (hit: LineData) => hit match {
          case (pos, strand, ctx) => 
            // Column order must match the tabix flags: name, position, strand, context.
            Seq(seqname, pos.show, strand.show, ctx) mkString delimiter
        }
      }
      
      // Here we open a connection to the FASTA and also prepare for iteration over its records.
      val seqfile = new FastaSequenceFile(conf.infile, conf.truncateNamesAtWhitespace)
      val writer = new BufferedWriter(new FileWriter(conf.outfile))      
      
      var curr: ReferenceSequence = null
      var currSeq: String = ""
      var currName: String = ""
      
      try {
        
        // This loop ends only by throwing AllDone when nextSequence returns null at end of file.
        while (true) {
          curr = seqfile.nextSequence
          if (curr == null) {
            throw AllDone()
          }
          currSeq = curr.getBaseString
          currName = curr.getName
          val makeLine = buildLineMaker(currName)
          
          if (!shouldSearch(currName)) {
            logger.info("Skipping: {}", currName)
          } else {
            logger.info("Processing sequence: {}", currName)
            val results = processSequence(currSeq)
            
            sortHits(results) match {
              case Nil => logger.debug("No hits")
              case sites => {
                sites foreach { r =>
                  writer.write(makeLine(r))
                  writer.newLine
                }
              }
            }
          }
        }
      } catch {
        case AllDone() => logger.info("Done!")
        // Any other error propagates after the finally block closes both files, and compression is
        // never run.
        case e: Throwable => throw e
      } finally {
        seqfile.close
        // Closing flushes the writer before the output is compressed.
        writer.close
      }
      
      // Tabix-compress output, if specified.
      compressAsDesired(conf.outfile)
      
    }}
  }
  
  // Thrown to jump out of the processing flow and into the cleanup block.
  private[this] final case class AllDone() extends Exception("")
}
