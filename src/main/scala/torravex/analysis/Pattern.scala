package torravex.analysis

import cats.{Eq, Order, Show}
import mouse.boolean._

/**
  * A means of characterizing a methylation pattern
  *
  * @param size    The length of the methylation pattern
  * @param get The integer whose bits encode the pattern
  */
class Pattern private (val size: Int, val get: Int) {

  /** Alias for [[size]] */
  def length: Int = size

  /**
    * Encode a methylation pattern as uncompressed bits/booleans.
    *
    * Decompose the integer-encoded pattern by repeated halving, collecting bits
    * least significant first, until reaching 0 or 1.
    */
  lazy val bits: Seq[Boolean] = {
    // For example, 6 (binary 110) yields false, true, true.
    def go(q: Int, acc: Seq[Boolean]): Seq[Boolean] = {
      // This is reached only when get is 0, since recursion otherwise stops at 1. It yields one
      // false bit before padding.
      if (q == 0) { acc :+ false }
      else if (q == 1) { acc :+ true }
      else { go(q / 2, acc :+ (q % 2 == 1)) }
    }
    val res = go(get, Seq())
    // Pad for MSBs which are actually zeroes.
    res ++ Seq.fill(size - res.size)(false)
  }

  /**
   * Bits render least significant first, so size 3 with get 6 gives "011".
   */
  override def toString(): String = bits.map(_.fold("1", "0")).mkString("")

}

object Pattern {

  /**
    * Determine an upper bound of an integer necessary to encode a pattern of length given.
    *
    * @param n The length of the pattern whose upper bound to determine.
    * @return The least upper bound for a pattern of the length specified; a Long, as 2^31 is no Int.
    */
  def upperValueBound(n: Int): Long = {
    require(n >= minPatternSize && n <= maxPatternSize, s"Out-of-bounds pattern size: $n")
    math.pow(2, n).toLong
  }

  /** Minimum size of a methylation pattern */
  val minPatternSize = 2

  /** Maximum size of a methylation pattern */
  val maxPatternSize = 31

  /**
    * Provide means of constructing methylation pattern, and be stringent about the input.
    *
    * @param n The length of the methylation pattern
    * @param x      The integer whose bit sequence, if possible, encodes pattern
    * @return An instance of this class wrapping the values given after validating them.
    */
  def apply(n: Int, x: Int): Pattern = {
    require(x > -1, s"Epiallele value must be nonnegative; got $x")
    require(n >= minPatternSize, s"Need at least $minPatternSize methylation calls for an epiallele; got $n")
    // This also enforces n <= maxPatternSize, through the require in upperValueBound. For n = 3
    // the bound is 8, so values 0 to 7 are allowed.
    require(x < upperValueBound(n), s"Value exceeds upper bound for pattern of size $n: $x")
    new Pattern(n, x)
  }

  /**
   * Pattern doesn't override equals, so == compares references. Use === for value equality.
   */
  implicit val eqPatt: Eq[Pattern] = new Eq[Pattern] {
    override def eqv(p1: Pattern, p2: Pattern): Boolean = p1.size == p2.size && p1.get == p2.get
  }

  implicit val ordPatt: Order[Pattern] = new Order[Pattern] {
    // Patterns order by size, then by value. The subtraction can't overflow, because both values
    // are nonnegative Ints.
    override def compare(p1: Pattern, p2: Pattern): Int = {
      val sizeDiff = p1.size - p2.size
      (sizeDiff == 0).fold(p1.get - p2.get, sizeDiff)
    }
  }

  /** Provide the rendering of a pattern as its string of bits. */
  implicit val showPattern: Show[Pattern] = Show.fromToString

  /**
    * Define what an epiallelic tally is--couple a pattern with an observation count.
    *
    * @tparam P The type of pattern with which to associate a tally
    */
  type EpiTally[P <: Pattern] = (P, Int)

}
