/*
 * Models a site as a position plus a strand flag, and supplies implicit conversions and cats
 * instances for ordering, equality and display.
 */
package torravex.epiallele

import cats.{Eq, Order, Show}
import cats.instances.boolean._
import cats.instances.int._
import cats.instances.tuple._

case class SimpleSite(pos: Int, rev: Boolean) extends SiteLike {
  def strandString: String = if (rev) "-" else "+"
  override def toString = s"$pos\t$strandString"
}

object SimpleSite {
  implicit val toInt: SimpleSite => Int = _.pos
  implicit val simpleSiteOrdering: Ordering[SimpleSite] =
    new Ordering[SimpleSite] {
      def compare(a: SimpleSite, b: SimpleSite): Int = a.pos - b.pos
    }
  implicit val simpleSiteOrder: Order[SimpleSite] =
    Order.fromOrdering[SimpleSite]
  /**
   * Equality checks both position and strand, so opposite-strand sites at one position are unequal
   * although the ordering ranks them equal.
   */
  implicit val eqSite: Eq[SimpleSite] = Eq.by(s => (s.pos, s.rev))
  implicit val isReverse: SimpleSite => Boolean = _.rev
  implicit val showSite: Show[SimpleSite] = Show.fromToString[SimpleSite]
}
