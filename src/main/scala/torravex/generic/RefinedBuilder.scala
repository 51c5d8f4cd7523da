/*
 * Wraps refined validation as functions turning a value into Either an error message or its
 * refined form.
 */
package torravex.generic

import eu.timepit.refined.api.{Refined, Validate}
import eu.timepit.refined.refineV

trait RefinedBuilder[T, P]
    extends (T => Either[String, Refined[T, P]]) {
  def apply(t: T): Either[String, Refined[T, P]]

  /**
   * Checks via the given Validate, ignoring this builder's apply; failure throws the message as an
   * Exception.
   */
  def unsafe(t: T)(implicit ev: Validate[T, P]): Refined[T, P] = {
    refineV[P](t)(ev).fold(msg => throw new Exception(msg), identity)
  }
}

object RefinedBuilder {
  def from[T, P]
      : (T => Either[String, Refined[T, P]]) => RefinedBuilder[T, P] =
    ff =>
      new RefinedBuilder[T, P] {
        def apply(t: T): Either[String, Refined[T, P]] = ff(t)
    }

  def get[T, P](implicit ev: Validate[T, P]): RefinedBuilder[T, P] = {
    from[T, P](refineV[P](_)(ev))
  }

  /**
   * Lets a builder be summoned implicitly wherever a Validate[T, P] exists.
   */
  implicit def infer[T, P](implicit ev: Validate[T, P]): RefinedBuilder[T, P] =
    get[T, P]
}
