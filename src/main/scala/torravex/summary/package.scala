package torravex

package object summary {

  /** Accumulate all problems encountered rather than fail fast. */
  type ErrsOr[A] = Either[cats.data.NonEmptyList[String], A]

}
