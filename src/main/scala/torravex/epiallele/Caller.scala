package torravex.epiallele

import scala.language.implicitConversions

import cats.Show
import com.typesafe.scalalogging.StrictLogging
import htsjdk.samtools.SAMRecord

/**
 * A caller needs to implement two functions. The first turns a degenerate
 * CpG (i.e. "CG") in the forward direction into a methylation call. The
 * second does the same for the reverse direction.
 *
 * Additionally, it has to say how many bases it looks at in the read from
 * the methylation site. For example, for CpG sites, we look at the methylation
 * status of the "C", which is the first base of the site. Thus, we only need
 * to look (in the forward direction) at the 'n' bases starting from that 'C'.
 */
abstract class Caller(
  val minQual: Byte,
  val isReverse: SAMRecord => Boolean = _.getReadNegativeStrandFlag)
  extends StrictLogging { self =>

  /** Array of 2-tuples. Left element is base, right element is quality. */
  type SiteBaseData = Array[(Byte, Byte)]

  /**
   * Number of bases to consider at and ahead of the methylation coordinate
   * in the reference.
   */
  def numBasesFromSite: Int

  /** Call a sequence of bases from a read in the forward direction. */
  protected def callFwd(bases: Seq[Byte]): Call

  /** Call a sequence of bases from a read in the reverse direction. */
  protected def callRev(bases: Seq[Byte]): Call

  /**
   * Given a site coordinate and a direction, return the read coordinates
   * of the bases we'll be considering. This is an absolutely critical method.
   * (See concrete implementations for examples.)
   */
  protected def siteRefPositions(pos: Int, rev: Boolean): Seq[Int]

  /**
   * Scans the site's read indices in order and stops at the first one that is unaligned or below
   * quality, so an earlier None yields Unaligned even if a later base is also poor.
   */
  private[this] def makeFinalCall(
    readBaseQualPairs: Array[(Byte, Byte)],
    siteMaybeIndices: Seq[Option[Int]],
    rev: Boolean): Call = {

    // Collects the read bases at the site, or the reason no call can be made.
    def precall(
      rest: Seq[Option[Int]],
      acc: Seq[Byte]): Either[NonMethCall, Seq[Byte]] = {
      if (!rest.isEmpty)
        rest.head match {
          case None => Left(Unaligned)
          case Some(i) =>
            val (b, q) = readBaseQualPairs(i)
            // A quality equal to minQual still passes; only strictly lower values reject the site.
            if (q < minQual) Left(PoorQual)
            else precall(rest.tail, acc :+ b)
        }
      else Right(acc)
    }

    precall(siteMaybeIndices, Seq.empty[Byte])
      .fold(nmc => nmc, bases => if (rev) callRev(bases) else callFwd(bases))
  }

  def call[S <: SiteLike](r: SAMRecord, sites: List[S])(implicit ev: Show[S]): List[(S, Call)] = {
    // zip stops at the shorter array, so any base without a matching quality is dropped.
    val readData: SiteBaseData = r.getReadBases zip r.getBaseQualities
    val rev = isReverse(r)

    /** Find index of reference coordinate in read that aligns to it. */
    def findRead(refIdx: Int): Option[Int] =
      // The read index is taken one lower than indexOfRef returns; this shift must stay paired
      // with the s.pos + 1 below, or every call moves by one base.
      Preamble.indexOfRef(r, refIdx).map(_ - 1)

    sites.map(s =>
      s -> makeFinalCall(
        readData,
        siteRefPositions(s.pos + 1, rev).map(findRead),
        rev))
  }
}

object Caller {
  /**
   * Lets a Caller be passed where a function over SimpleSite lists is expected; it needs an
   * implicit Show[SimpleSite] in scope.
   */
  implicit def toFunc(c: Caller): (SAMRecord, List[SimpleSite]) => List[(SimpleSite, Call)] =
    (r, sites) => c.call(r, sites)
}
