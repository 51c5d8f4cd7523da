/*
 * Sites print as their position, and implicit Show and Ordering instances rank them by ascending
 * position.
 */
package torravex.epiallele

import cats._

trait SiteLike {
  def pos: Int
  override def toString(): String = pos.toString
}

object SiteLike {
  implicit val showSiteLike: Show[SiteLike] = Show.fromToString[SiteLike]

  implicit val siteOrd: Ordering[SiteLike] = new Ordering[SiteLike] {
    // Positions 3 and 7 give -4, so s1 sorts first.
    override def compare(s1: SiteLike, s2: SiteLike) = s1.pos - s2.pos
  }
}
