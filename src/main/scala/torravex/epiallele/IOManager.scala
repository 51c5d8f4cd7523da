package torravex.epiallele

import java.io.{BufferedWriter, File, FileWriter}

import cats.data.NonEmptyList
import com.typesafe.scalalogging.LazyLogging
import torravex.tools.IOTools

import scala.io.Source

class IOManager(methylTarget: File,
                       val maybeEpiTarget: Option[File],
                       maybeSingleChromFolder: Option[File]) extends LazyLogging {

  // Ensure that the epiallele target differs from the methylation target.
  require(maybeEpiTarget.fold(true)(_.getPath != methylTarget.getPath),
    "Epiallele target matches methylation target: " + methylTarget.getPath)

  /** Determine the parent directory to use, defaulting to user.dir */
  private[this] def parentOrLocal: File => File = f =>
    // getParentFile is null for a bare file name, so such targets resolve against the working
    // directory.
    Option(f.getParentFile).getOrElse(new File(System.getProperty("user.dir")))

  /** Folder for the intermediate chromosome-specific files */
  val chromsFolder: File =
    // With a single chromosome folder, both the calls and the epiallele files go there; otherwise
    // each sits beside its own target.
    maybeSingleChromFolder.getOrElse(parentOrLocal(methylTarget))
  val episFolder: Option[File] =
    maybeEpiTarget.map(f => maybeSingleChromFolder.getOrElse(parentOrLocal(f)))

  def callsFile(chrName: String) = new File(chromsFolder, chrName + callsFileSuffix)
  def episFile(chrName: String) = episFolder.map(d => new File(d, chrName + episFileSuffix))

  /**
    * Do a plain union of chromosome files, without concern for order.
    *
    * @param chromNames Collection of names for chromosomes for which results have been generated.
    */
  private[epiallele] def unionCalls(chromNames: Seq[String]) = {
    logger.info("Joining individual-site methylation files...")
    unionFiles(chromNames.map(c => c -> callsFile(c)), methylTarget)
  }

  /**
    * Do a plain union of the per-chromosome epiallele results, if an epiallele target is given.
    *
    * @param chromNames Names of chromosomes whose epiallele files are to be combined.
    */
  private[epiallele] def unionEpialleles(chromNames: Seq[String]) = maybeEpiTarget.map{ f =>
    logger.info("Joining epiallele files...")
    // The get cannot fail here: episFolder, and so episFile, is Some exactly when maybeEpiTarget
    // is Some, and this runs only inside maybeEpiTarget.map.
    unionFiles(chromNames.map(chrName => chrName -> episFile(chrName).get), f)
  }

  /**
    * Remove the site-based calls by chromosome.
    *
    * @param chromNames Chromosomes for which to remove files.
    * @return If any issue is encountered, return {@code Left} with collection of error message.
    *         Otherwise, return {@code Right} with unit.
    */
  def cleanSites(chromNames: Seq[String]) = {
    val files = chromNames.map(callsFile)
    logger.debug("Removing {} files: {}", files.size, files.mkString(", "))
    // An empty error list gives None, which toLeft turns into Right(()).
    NonEmptyList.fromList(attemptFileDeletes(files).toList).toLeft(())
  }

  /**
    * Remove the epiallele files by chromosome.
    *
    * @param chromNames Chromosomes for which to remove files.
    * @return If any issue is encountered, return {@code Left} with collection of error message.
    *         Otherwise, return {@code Right} with unit.
    */
  def cleanEpis(chromNames: Seq[String]) = {
    // Without an epiallele target every episFile is None, so nothing is deleted and the result is
    // Right.
    val files = chromNames.flatMap(episFile)
    logger.debug("Removing {} files: {}", files.size, files.mkString(", "))
    NonEmptyList.fromList(attemptFileDeletes(files).toList).toLeft(())
  }

  /**
    * Attempt removal of the temporary file folder.
    *
    * @return {@code Left} wrapped collection of error messages if any issue is
    *         encountered, or {@code Right} wrapping unit.
    */
  def removeTempFolder() = {
    type FolderCleanResult = Either[NonEmptyList[String], Unit]

    maybeSingleChromFolder.fold(ifEmpty = {
      logger.debug("No individual blocks/chunks folder to remove")
      Right(()): FolderCleanResult
    }){ d =>

      // Attempt the folder removal, but only if it's empty.
      if (d.listFiles().isEmpty) {

        try {
          logger.debug("Removing folder: {}", d.getPath)
          if (!d.delete()) throw new Exception("Deletion failed: " + d.getPath)
          Right(())
        } catch {
          case e: Throwable =>
            logger.error("Could not remove folder {} -- {}", d, e.getMessage)
            Left(NonEmptyList(e.getMessage, Nil))
        }

      } else {
        // A folder that still holds files is left in place and still reported as success.
        logger.debug("Nonempty blocks/chunks folder: {}", d)
        Right(())
      }
    }
  }

  /**
    * Remove any of the files written during the per-chromosome methylation caller process.
    *
    * @param chromNames Collection of the names of the chromosomes for which results have been written;
    *                   this set's size represents the number of resulting files.
    * @return {@code Left} with all collected error messages if any issue is encountered,
    *         otherwise {@code Right} wrapping unit.
    */
  def cleanChunkFiles(chromNames: Seq[String]) = {
    // All three cleanups are built into the list before folding, so each is attempted even if an
    // earlier one fails.
    val errs = List(cleanSites(chromNames), cleanEpis(chromNames), removeTempFolder())
      .foldLeft(List.empty[String]){ (accErr, maybeSubError) =>
        // Each group's messages are prepended, so later steps' errors come first in the result.
        maybeSubError.fold(ts => ts.toList ::: accErr, _ => accErr)
      }
    NonEmptyList.fromList(errs).toLeft(())
  }

  /** Delete each given file, collecting a message for each one that couldn't be removed. */
  private[this] def attemptFileDeletes: Seq[File] => Seq[String] = _.foldLeft(Seq.empty[String]){ case (bads, f) =>
    // A path that does not exist at all is only warned about and never counts as an error.
    if (f.isFile) tryDelOne(f).fold(bads :+ _, _ => bads)
    else if (f.exists) bads :+ ("Exists but not a file: " + f.getPath)
    else { logger.warn("Missing chromosome file: {}", f.getPath); bads }
  }

  /** Delete a single file, giving an error message on failure. */
  private[this] def tryDelOne: File => Either[String, Unit] = p =>
    try { if (p.delete()) Right(()) else Left("Deletion failed: " + p.getPath) }
    catch { case e: Exception => Left("Deletion failed for " + p.getPath + ": " + e.getMessage) }

  /**
    * Write the results from all the specified chromosomes to a single output file.
    *
    * @param chromFilePairs Pairs in which chromosome is paired with output file.
    * @param outfile Path to file to write.
    */
  private[this] def unionFiles(chromFilePairs: Seq[(String, File)], outfile: File): FileMergeResult = {

    logger.debug("Requested union for {} files: {}",
      chromFilePairs.size, chromFilePairs.map(_._2.getPath).mkString(", "))

    // Define the per-file operation for writing lines.
    val copy = (i: File, o: BufferedWriter) => {
      val src = Source.fromFile(i)
      try src.getLines.foreach{ l => o.write(l); o.newLine() } finally src.close()
    }

    // Check on the target and parent folder and then open the output.
    if (outfile.isFile) {
      logger.warn("Overwriting combined results file: {}", outfile.getPath)
    } else {
      IOTools.safeMkdirParent(outfile)
      logger.info("Writing combined results: {}", outfile.getPath)
    }

    // FileWriter truncates an existing target, and the output is opened even if every input turns
    // out to be missing, leaving it empty.
    val out = new BufferedWriter(new FileWriter(outfile))
    try {
      // Make the copy operation cumulative in the sense that any missing entries are accumulated.
      val missing = chromFilePairs.foldLeft(Seq.empty[String]){ case (badAcc, cf) =>
        if (cf._2.isFile) { copy(cf._2, out); badAcc } else { badAcc :+ cf._1 }
      }
      // Present chromosome files are still written even when some are missing; Left then carries
      // only the missing chromosome names, while Right pairs the output with every input file.
      if (missing.isEmpty) Right(outfile -> chromFilePairs.unzip._2) else Left(missing)
    } finally {
      out.close()
    }
  }

}
