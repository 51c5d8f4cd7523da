package torravex.generic

import java.io.{BufferedWriter, File, FileWriter}

import cats.{Monoid, Show}
import cats.syntax.show._
import com.typesafe.scalalogging.LazyLogging
import torravex.tools.IOTools

/**
  * Intended to accommodate writing or otherwise outputting
  * results of a validated transformation of some input
  *
  * @tparam I Domain of input
  * @tparam O Domain of output
  * @tparam R Result of input-to-output conversion
  */
trait IOEff[-I, O, R] extends (I => Either[Throwable, R]) {
  /**
   * Only failures from write become Left. process runs before the try, so its exceptions reach the
   * caller.
   */
  override def apply(input: I): Either[Throwable, R] = {
    val (output, result): (O, R) = process(input)
    try {
      write(output)
      Right(result)
    } catch {
      case e: Throwable => Left(e)
    }
  }

  def close(): Unit

  def write(output: O): Unit

  protected def handleWriteError(e: Throwable): Unit

  protected def process(input: I): (O, R)
}

/** Helps with the case that there is effectively no output. */
final class NoOpIO[I, O : Monoid, R : Monoid] extends IOEff[I, O, R] with CanOutputResultIO[I, O, R] {
  /**
   * Skips process and write entirely and returns the empty result.
   */
  override def apply(input: I): Either[Throwable, R] = Right(implicitly[Monoid[R]].empty)
  def close(): Unit = {}
  def result2Output(res: R): O = implicitly[Monoid[O]].empty
  def write(empty: O): Unit = {}
  protected def handleWriteError(e: Throwable): Unit = {}
  protected def process(input: I): (O, R) = (implicitly[Monoid[O]].empty, implicitly[Monoid[R]].empty)
}

object NoOpIO {
  def apply[I, O : Monoid, R : Monoid]: NoOpIO[I, O, R] = new NoOpIO
}

/**
  * Skeletal outline of performing file-targeted and file-backed IO
  *
  * @param outfile Intended target of write
  * @tparam I Domain of input
  * @tparam O Domain of output
  * @tparam R Result of input-to-output conversion
  */
abstract class FileEff[-I, O, R](val outfile: File) extends IOEff[I, O, R] with LazyLogging {

  // Ensure that we can write to the file by creating parent (and grandparent, etc.) directory
  IOTools.safeMkdirParent(outfile)

  /**
   * The file is opened at construction, so it is created or truncated even if nothing is ever
   * written.
   */
  protected val out = new BufferedWriter(new FileWriter(outfile))

  private[this] var isClosed = false

  /**
   * Repeat calls do nothing, so handleWriteError and an explicit close can both run.
   */
  def close(): Unit = if (isOpen) { out.close(); isClosed = true }

  def isOpen: Boolean = !isClosed

  protected def handleWriteError(e: Throwable): Unit = {
    logger.error("Closing file {} due to error: {}", outfile.getPath, e.getMessage)
    close()
  }
}

/**
 * Every element, including the last, is followed by the platform line separator.
 */
abstract class BatchFileEff[-I, E : Show, R](outfile: File) extends
  FileEff[I, Seq[E], R](outfile) {
  /** Write each element, ending the line after each */
  def write(elems: Seq[E]): Unit = elems foreach { e => out write e.show; out.newLine() }
}

/**
  * Enable retrieval/projection of desired result from the output that's written to file
  * @tparam I Domain of input
  * @tparam O Domain of output
  * @tparam R Result of input-to-output conversion
  */
trait CanOutputResultIO[-I, O, R] extends IOEff[I, O, R] {
  def result2Output(res: R): O
}
