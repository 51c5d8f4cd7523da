/*
 * Defines the three CpG call outcomes and implicit conversions that turn a call, or an absent
 * call, into a one-hot (methylated, unmethylated, discordant) count triple.
 */
package torravex.epiallele

import scala.language.implicitConversions

/** Call at a CpG site, possible values: methylated, unmethylated, or discordant
  *
  */
sealed abstract class PdrCall

case object PdrM extends PdrCall
case object PdrU extends PdrCall
case object PdrD extends PdrCall

object PdrCall {
  implicit def tuplize(c: PdrCall): (Int, Int, Int) = {
    c match {
      case PdrM => (1, 0, 0)
      case PdrU => (0, 1, 0)
      case PdrD => (0, 0, 1)
    }
  }

  /**
   * A missing call maps to (0,0,0), so adding triples elementwise counts each outcome and ignores
   * missing calls.
   */
  implicit def tuplize(maybeCall: Option[PdrCall]): (Int, Int, Int) = {
    maybeCall match {
      case None => (0,0,0)
      case Some(c) => tuplize(c)
    }
  }
}
