/*
 * Defines the analysis package's shared types. MethylVector is a list of exactly six Znn counts,
 * built from plain Ints through an Either and added element by element by its Semigroup. Implicit
 * conversions turn a vector into its Int list or a six-element tuple. Context wraps a string, with
 * Show and Eq instances, and the sealed DataType and DataFormat traits tag the kind and layout of
 * input data.
 */
package torravex

import scala.language.implicitConversions

import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection._
import eu.timepit.refined.generic.Equal
import eu.timepit.refined.refineV
import torravex.formats.MethylDataRendering.MethylDataTuple
import cats.{Eq, Semigroup, Show}
import cats.implicits._
import Strand._
import torravex.generic.Numerics.Znn

package object analysis {

  private[analysis] type MVecSizePred = Size[Equal[6]]
  type MethylVector = Refined[List[Znn], MVecSizePred]
  
  /**
   * Changes the log base through the ratio of base-10 logs, so log2(8) is about 3 and log2(0)
   * gives negative infinity.
   */
  def log2: Double => Double = x => math.log10(x) / math.log10(2.0)

  trait Stranded {
    def strand: Strand
  }

  object MethylVector {

    def apply(xs: Seq[Int]): Either[String, MethylVector] = {
      // separate splits the Eithers into rejected values and accepted Znn values; all values are
      // checked before the size is.
      val (bads, goods) = xs.toList.map(Znn.apply).separate
      if (bads.isEmpty) {
        // Only now is the size checked, so five valid counts give a Left from refineV.
        refineV[MVecSizePred](goods)
      } else {
        Left(s"${bads.size} negative integers as counts: ${bads.mkString(", ")}")
      }
    }

    def unsafe(xs: List[Int]): MethylVector = apply(xs).fold(
      msg =>
        throw new Exception(
          s"Could not refine create methyl vector from values (${xs.mkString(", ")}): $msg"),
      identity
    )

    implicit val methylVectorSG: Semigroup[MethylVector] =
      new Semigroup[MethylVector] {
        def combine(a: MethylVector, b: MethylVector): MethylVector = {
          // We can be confident in unsafe use here since we know that
          // we're just adding as in a counter, and we started with
          // valid counts, so we will still have a valid count.
          apply((toValues(a) zip toValues(b)).map(ab => ab._1 + ab._2)).fold(
            msg => throw new Exception(
              s"Failed to combine methyl vectors: ${toValues(a).show} and ${toValues(b).show} -- $msg"), 
            identity
          )
        }
      }

    implicit def toValues: MethylVector => List[Int] =
      mv => mv.value.map(_.value)

    implicit def toTuple: MethylVector => MethylDataTuple = {
      v =>
        val xs = toValues(v)
        (xs(0), xs(1), xs(2), xs(3), xs(4), xs(5))
    }
  }

  final case class Context(get: String) {
    def length = get.length
    def size = length
  }

  object Context {

    implicit val showCtx: Show[Context] = Show.show((x: Context) => x.get)
    implicit val eqCtx: Eq[Context] = Eq.fromUniversalEquals

  }

  trait Contextualized {

    def context: Context

  }

  /**
   * Contravariant, so an instance written for a supertype also serves its subtypes.
   */
  trait WithContext[-A] {

    def context: A => Context

  }

  /**
    * Kind of input data: single-site counts or epialleles.
    */
  private[analysis] sealed trait DataType

  private[analysis] case object SingleSiteData extends DataType
  private[analysis] case object Epialleles extends DataType

  private[analysis] sealed trait DataFormat
  private[analysis] final case class GFFData
  (intraKV: String = formats.defaultIntraKeyValueGFF,
  interKV: String = formats.defaultInterKeyValueGFF) extends DataFormat
  private[analysis] final case class DelimData
  (hasEnd: Boolean = true, sep: String = "\t") extends DataFormat

}
