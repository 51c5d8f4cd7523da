package torravex.epiallele

import scala.language.implicitConversions

/**
 * Superclass for both methylation calls and non-methylation calls. We need
 * this to return an algebraic type from calling reads.
 */
sealed trait Call

final case class MethCall(hasM: Boolean) extends Call

sealed trait NonMethCall extends Call

case object SnpCall extends NonMethCall
case object PoorQual extends NonMethCall
case object Unaligned extends NonMethCall

object Call {
  /**
   * MethCall(true) becomes Some(1) and MethCall(false) Some(0); every NonMethCall becomes None.
   */
  implicit def toNum(c: Call): Option[Int] = c match {
    case MethCall(hasM) => Some(if (hasM) 1 else 0)
    case _ => None
  }
}
