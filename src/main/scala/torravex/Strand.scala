/*
 * Defines a two-valued strand enumeration that prints as "+" or "-", with cats Show and Eq
 * instances.
 */
package torravex

import cats.{ Eq, Show }
import cats.syntax.show._

object Strand extends Enumeration {
  type Strand = Value
  val Plus = Value("+")
  val Minus = Value("-")
  implicit val showStrand = Show.fromToString[Strand]
  /**
   * An absent strand shows as ".", so None prints "." and Some(Plus) prints "+".
   */
  implicit val showMaybeStrand = Show[Option[Strand]] { (x: Option[Strand]) => x.fold(".")(_.show) }
  implicit val eqStrand = Eq.fromUniversalEquals[Strand]
}
