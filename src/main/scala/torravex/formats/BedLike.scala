package torravex.formats

import cats._
import cats.implicits._

/**
 * Behavior common to entities that have chromosome and integer-indexed locus positions
 */
trait BedLike {

  def chr: String
  def start: Int
  def end: Int

  def toTuple: (String, Int, Int) = (chr, start, end)

  def toBedLine: String = s"$chr\t$start\t$end"

  /**
   * A val, so the text is fixed once at construction and won't track later changes in chr, start
   * or end.
   */
  override val toString = toTuple.toString
  
}

object BedLike {

  /**
   * Declare (arbitrary) equality behavior for two instances of the typeclass.
   */
  implicit val eqBedLike = new Eq[BedLike] {
    // Equality uses only the coordinates, so different subtypes at the same locus compare equal.
    override def eqv(a: BedLike, b: BedLike): Boolean = a.toTuple == b.toTuple
  }

  /** Make it so that we can show a bedlike via mere upcasting. */
  implicit val showBedLike: Show[BedLike] = Show.fromToString

}
