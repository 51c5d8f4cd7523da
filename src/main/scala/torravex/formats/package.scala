package torravex

import cats.Show
import cats.syntax.show._

/**
 * With these defaults, GFF attributes render as "k1=v1; k2=v2". makeLine puts separators only
 * between values, so an empty sequence gives an empty string.
 */
package object formats {
  /** Default between-key-value-pair text separator for output, particularly GFF files */
  val defaultInterKeyValueGFF = "; "
  /** Default within-key-value-pair separator for output, particularly GFF files */
  val defaultIntraKeyValueGFF = "="
  
  /**
    * Concatenate values' text representations to create a single line of output, using provided separator string.
    * @param vs Values to render
    * @param sep Separator with which to join values' text representations
    * @tparam V Type of values to render
    * @return Concatenated text representation of values, joined by the given separator
    */
  def makeLine[V : Show](vs: Seq[V], sep: String = "\t"): String = vs.map(_.show).mkString(sep)
}
