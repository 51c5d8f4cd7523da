/*
 * Refined integer and probability types whose companions validate raw values into Either, render
 * them with cats Show, and implicitly convert them back to the underlying number.
 */
package torravex.generic

import cats.Show

import eu.timepit.refined._
import eu.timepit.refined.api._
import eu.timepit.refined.numeric._
import eu.timepit.refined.auto._

object Numerics {
  type Znn = Int Refined NonNegative
  implicit object Znn extends RefinedBuilder[Int, NonNegative] {
    /**
     * Checked at runtime: Znn(0) is Right, Znn(-1) is Left with refined's error text.
     */
    def apply(x: Int): Either[String, Znn] = refineV[NonNegative](x)

    implicit val showZnn: Show[Znn] = Show.show(_.value.toString())
    implicit def getZnnVal: Znn => Int = (z) => z.value
  }

  type Zpos = Int Refined Positive
  implicit object Zpos extends RefinedBuilder[Int, Positive] {
    /**
     * Zero fails here, so Zpos(0) is a Left.
     */
    def apply(x: Int): Either[String, Zpos] = refineV[Positive](x)

    implicit val showZpos: Show[Zpos] = Show.show(_.value.toString())
    implicit def getZposVal: Zpos => Int = (z) => z.value
  }

  type Probability = Double Refined Interval.Closed[0.0, 1.0]
  implicit object Probability extends RefinedBuilder[Double, Interval.Closed[0.0, 1.0]] {
    def apply(p: Double): Either[String, Probability] = refineV[Interval.Closed[0.0, 1.0]](p)

    implicit val showProb: Show[Probability] = Show.show(_.value.toString())
    implicit def getProbVal: Probability => Double = (p) => p.value
  }
  /**
   * A plain alias: values are interchangeable with Probability and keep its 0 to 1 bounds.
   */
  type NormEntropy = Probability
}
