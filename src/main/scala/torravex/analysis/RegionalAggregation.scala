package torravex.analysis

import scala.annotation.tailrec
import torravex.generic.{BuffIter, Numerics => nx}
import torravex.generic.Numerics.Znn.getZnnVal
import torravex.generic.Numerics.Zpos.getZposVal

object RegionalAggregation {

  /** Just add a semblance of control over navigation of input */
  trait AdvanceableBuffIter[A] extends BuffIter[A] { def reset(): Unit = { nextElem = None }; }

  /**
   * Chromosome, start and end, in that order.
   */
  private type Bed3 = (Chromosome, nx.Znn, nx.Zpos)

  /**
    * Represent basic genomic region, for purposes of aggregating values from data source.
    */
  abstract class Region[A, AA](private[this] val aa: AA)(implicit lift: A => AA) {
    /** Does this region lie after (downstream of) the given element? */
    def isAfter(a: A): Boolean
    /** Does this region lie before (upstream of) the given element? */
    def isBefore(a: A): Boolean
    /** Does this region contain the given element? */
    def contains(a: A): Boolean
    /** Is the given element query-able for membership within this region? */
    def includes(a: A): Boolean = contains(a) || (! isAfter(a) && ! isBefore(a))
  }

  /**
   * The constructor is private, so start and end have already passed Znn and Zpos. On one
   * chromosome the region is treated as start inclusive, end exclusive.
   */
  class Bed3Region[A] private (chr: Chromosome, start: nx.Znn, end: nx.Zpos)(implicit lift: A => Bed3) extends Region[A, Bed3]((chr, start, end)) {
    /**
     * Negative when the element's chromosome orders before this region's, positive when it orders
     * after.
     */
    private def cmpChr = { c: Chromosome => implicitly[cats.Order[Chromosome]].compare(c, chr) }
    def isAfter(a: A) = {
      val (c, s, e) = lift(a)
      cmpChr(c) match {
        // On the same chromosome an element counts as upstream only if both its start and its end
        // fall short of the region's.
        case 0 => getZnnVal(s) < getZnnVal(start) && getZposVal(e) < getZposVal(end)
        case x => x < 0
      }
    }
    def isBefore(a: A) = {
      val (c, s, _) = lift(a)
      cmpChr(c) match {
        // E.g. for region chr1 100-200, an element starting at 200 already lies past it.
        case 0 => getZnnVal(s) >= getZposVal(end)
        case x => x > 0
      }
    }
    def contains(a: A) = {
      val (c, s, e) = lift(a)
      cmpChr(c) == 0 && getZnnVal(s) >= getZnnVal(start) && getZposVal(e) <= getZposVal(end)
    }
    /**
     * Only the element's start is tested. With region 100-200, an element 150-250 is included
     * although contains rejects it, and 90-150 is not included.
     */
    override def includes(a: A) = {
      val (c, s, _) = lift(a)
      cmpChr(c) == 0 && getZnnVal(s) >= getZnnVal(start) && getZnnVal(s) < getZposVal(end)
    }
  }
  object Bed3Region {
    def apply[A](r: Bed3)(implicit lift: A => Bed3): Bed3Region[A] = new Bed3Region(r._1, r._2, r._3)(lift)
    /**
     * Left carries the message when start fails Znn or end fails Zpos.
     */
    def apply[A](chr: Chromosome, start: Int, end: Int)(implicit lift: A => Bed3): Either[String, Bed3Region[A]] =
      for {
        s <- nx.Znn(start)
        e <- nx.Zpos(end)
      } yield new Bed3Region(chr, s, e)(lift)
    /**
     * Throws on either validation failure instead of returning Left.
     */
    def unsafe[A](chr: Chromosome, start: Int, end: Int)(implicit lift: A => Bed3): Bed3Region[A] = apply[A](chr, start, end).fold(
      msg => throw new Exception("Error creating BED3 region: " + msg), identity[Bed3Region[A]])
  }

  /**
    * Drop elements from the given source until the given region is within reach.
    *
    * @tparam D Type of data element
    * @tparam R Type of region
    * @param r Region of interest
    * @param ds Data elements
    * @param lift Means of adapting data element to region for containment query
    * @return The source, with its head element within or past the region given; None if the source is exhausted
    */
  def advanceTo[D, R](r: Region[D, R])(ds: AdvanceableBuffIter[D])(implicit lift: D => R): Option[AdvanceableBuffIter[D]] = {

    /* Burn through elements until one's found in the region or the source is exhausted */
    @tailrec def go: Option[AdvanceableBuffIter[D]] = ds.headOpt match {
      case None => None
      case Some(d) =>
        r.includes(d) match {
          case true => Some(ds);
          // A head past the region stays buffered for a later region; one short of the region is
          // dropped, as reset discards the buffered head.
          case false => if (r.isBefore(d)) Some(ds) else { ds.reset(); go };
        }
    }

    go
  }

  /**
    * Consume data elements according to some grouping rationale, e.g. genomic region.
    *
    * While this certainly can be used in a general sequence mapping sort of use case, it's conceived primarily
    * as means of collapsing, or aggregating, data according to genomic region.
    *
    * @tparam D Type of data element
    * @tparam R Type of region under which data elements are grouped
    * @param r Region under which to group data elements
    * @param data Lines/records/elements of data
    * @param lift Means of converting data element to region over which membership can be queried
    * @return Pair in which first element is collection of data elements (read from head of source) that lie
    *         within the given region, and second element is the source of data elements
    */
  def recordsIn[D, R](r: Region[D, R])(data: AdvanceableBuffIter[D])
                              (implicit lift: D => R): (Seq[D], Option[AdvanceableBuffIter[D]]) = {

    /* Catch up to region of interest if necessary */
    advanceTo(r)(data) match {
      // The source ran out while catching up.
      case None => (Seq[D](), None);
      case Some(ds) =>

        /* Consume elements until one lies outside the region. */
        @tailrec def go(acc: Seq[D]): (Seq[D], Option[AdvanceableBuffIter[D]]) = ds.headOpt match {
          case None => (acc, None)
          case Some(d) =>
            if (! r.includes(d)) {
              // An element past the region stays buffered, so a call for a later region starts
              // with it.
              if (r.isBefore(d)) {
                (acc, Some(ds))
              } else {
                // An element that is neither included nor past the region means the input is not
                // ordered like the regions.
                throw new IllegalStateException(s"Out of order? Found $d when seeking to $r")
              }
            } else {
              // Discard the accepted head before reading the next one.
              ds.reset()
              go(acc :+ d)
            }
          }

        go(Seq[D]())
      }
  }

}
