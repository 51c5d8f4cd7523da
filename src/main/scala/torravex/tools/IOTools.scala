/*
 * Wraps java.io.File in a refined type that was a regular file when checked, and adds other file
 * and number helpers. The builder returns Either, or throws from unsafe, and Show and an implicit
 * conversion give back the plain File. Other helpers create parent directories, turn empty paths
 * into None and render doubles with half-up rounding.
 */
package torravex.tools

import java.io.{File => JFile}

import cats._

import eu.timepit.refined._
import eu.timepit.refined.api._
import eu.timepit.refined.numeric._

import mouse.boolean._

import torravex.generic._

object IOTools {

  /** A file that existed as a regular file when it was validated */
  type ExtantFile = Refined[JFile, ExtantFileChecked]

  object ExtantFile extends RefinedBuilder[JFile, ExtantFileChecked] {

    implicit val ValidateExtantFile: Validate.Plain[JFile, ExtantFileChecked] =
      Validate.fromPredicate(
          _.isFile,
          p => s"(not a file: ${p.getPath()})",
          ExtantFileChecked()
        )

    def apply(f: JFile): Either[String, ExtantFile] =
      refineV[ExtantFileChecked](f)

    def unsafe(f: JFile): ExtantFile =
      // Throws an Exception with the validation message, e.g. "(not a file: out/x)" when out/x is
      // a directory or absent.
      apply(f).fold(e => throw new Exception(e), ref => ref)

    implicit val showExtantFile: Show[ExtantFile] =
      Show.show(_.value.getPath)

    implicit def widenExtantFile: ExtantFile => JFile = x => x.value
  }

  implicit val showFile: Show[JFile] =
    Show.show(_.getPath())

  /**
   * None when there is no parent or its path is "", "." or "./"; otherwise returns that directory
   * after mkdirs.
   */
  private[torravex] def safeMkdirParent(f: JFile): Option[JFile] =
    Option(f.getParentFile())
      .flatMap{d =>
        (! Seq("", ".", "./").contains(d.getPath())).option{d.mkdirs; d}
      }

  final private[IOTools] case class ExtantFileChecked()

  /** Typeclass representing function to turn Double into String representation
    */
  trait DoubleRender extends (Double => String)

  /**
   * Lets numDec pass to setScale as a plain Int.
   */
  implicit private def getPosIntRaw: Refined[Int, Positive] => Int = x => x.value

  /** Instance of DoubleRender rounding half up to numDec decimals.
    *
    * Renders "Inf", "-Inf" and "NA" as appropriate.
    */
  final case class DoubleRenderR(numDec: Refined[Int, Positive]) extends DoubleRender {
    /**
     * Infinity is tested before NaN. With numDec 2, 2.345 renders "2.35".
     */
    def apply(x: Double): String =
      x.isInfinite()
        .fold(
          (x < 0).fold("-Inf", "Inf"),
          x.isNaN()
            .fold(
              "NA",
              BigDecimal(x)
                .setScale(numDec, BigDecimal.RoundingMode.HALF_UP)
                .toString
          )
      )
  }

  def liftMaybePath: JFile => Option[JFile] =
    // new File("") maps to None.
    p => (p.getPath().nonEmpty).option(p)

}
