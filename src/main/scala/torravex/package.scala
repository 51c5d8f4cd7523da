import scala.language.implicitConversions
import cats.implicits._
import epiinfo.BuildInfo
import torravex.analysis.Chromosome

package object torravex {

  /** Order a collection of elements according to a chromosome
    * associated with each.
    *
    * @tparam A Type of the values to order
    * @param items Items to order by chromosome
    * @param getChr How to convert each element to [[Chromosome]]
    * @return Either [[Left]] containing the values on which chromosome
    *         lookup failed, or [[Right]] containing the collection ordered
    *         by chromosome
    */
  def orderByChrom[A](items: Seq[A], getChr: A => Option[Chromosome]):
      Either[List[A], List[A]] = {
    // Each item becomes Right(chromosome -> item) or, if lookup fails, Left(item); separate splits
    // these while keeping the input order of the failures.
    val (bads, chrFilePairs) = items.toList.map(f => getChr(f).toRight(f).map(_ -> f)).separate
    // A single failed lookup discards the whole ordering, so callers get every failure and no
    // partial sort.
    if (bads.isEmpty) Right(chrFilePairs.sortBy(_._1).map(_._2)) else Left(bads)
  }

  /**
   * Lets a bare lookup function be passed where an Option of one is expected, but only inside this
   * object.
   */
  private implicit def lift[A](f: A => Option[Chromosome]): Option[A => Option[Chromosome]] = f.some

  /** Attempt to order a collection of elements by the chromosome associated with each.
    *
    * @tparam A Type of the values to order
    * @param items Elements to order
    * @param getStr How to convert an element to a string, probably just its name/identifier
    * @param getChr How to convert an element to a [[Chromosome]]; if this conversion
    *               isn't provided, it's assumed that the given getStr can be used
    *               to generate the [[Chromosome]]
    * @return Pair in which the first element is the collection of the given items,
    *         ordered appropriately--either by chromosome or lexicographically by
    *         name--and the second element is a `Boolean` indicating whether the
    *         chromosome look-up succeeded (true) or failed (false)
    */
  def ordByChrOrStr[A](items: Seq[A], getStr: A => String, getChr: Option[A => Option[Chromosome]] = None):
      (Seq[A], Boolean) =
    // Without getChr, each name is parsed as a chromosome. On any failure, all items fall back to
    // lexicographic order by getStr and are flagged false.
    orderByChrom(items, getChr getOrElse { (a: A) => Chromosome(getStr(a)) })
      .fold(_ => items.sortBy(getStr) -> false, _ -> true)

  /** Order the given strings identifying features, interpreting each string as a chromosome
    * name if possible.
    *
    * @param names Collection of names to sort
    * @return Pair in which the first element is a collection of the given names,
    *         ordered appropriately--either by parsed chromosome or lexicographically
    *         by name--and the second element is a `Boolean` indicating whether the
    *         chromosome name parsing succeeded (`true`) or failed (`false`)
    */
  def ordByChrOrRaw(names: Seq[String]): (Seq[String], Boolean) =
    ordByChrOrStr(names, (s: String) => s)

  /**
   * Declared Unit, but it always throws.
   */
  private[torravex] def throwIllegalUsage(progName: String): Unit = {
    throw new Exception(s"Illegal usage of ${BuildInfo.name} subcommand: $progName")
  }
}
