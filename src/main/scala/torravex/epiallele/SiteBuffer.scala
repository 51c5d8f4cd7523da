package torravex.epiallele

import htsjdk.tribble.readers.TabixReader

import scala.collection.mutable.ListBuffer
import com.typesafe.scalalogging.StrictLogging

trait SiteSource[S] {
  def grabForRead(
    lowerBound: Int,
    upperBound: Int,
    alignStart: Int,
    rev: Boolean
  )(
    implicit toInt: S => Int,
    isReverse: S => Boolean
  ): List[S]
}

abstract class StrandSiteBuffer[S](
  isReverse: S => Boolean
) extends SiteSource[S]
    with StrictLogging {

  protected var fwd: ListBuffer[S] = ListBuffer.empty[S]
  protected var rev: ListBuffer[S] = ListBuffer.empty[S]

  /**
   * Starts at Int.MinValue so the first request for each strand always reads from the source.
   */
  protected var oldMaxFwd: Int = Int.MinValue
  protected var oldMaxRev: Int = Int.MinValue

  protected def nextLine(): String
  protected def fromLine(l: String): S

  def hasNext: Boolean =
    // Pulls and caches one record when both buffers are empty, so checking advances the source.
    fwd.nonEmpty || rev.nonEmpty || nextOpt(true).isDefined

  @inline
  protected[this] def store(s: S): Unit =
    if (isReverse(s)) rev += s
    else fwd += s

  def nextOpt(cache: Boolean): Option[S] =
    // A null line marks the end of the source and yields None.
    Option(this.nextLine()).map { l =>
      val s = fromLine(l)
      if (cache) store(s)
      s
    }

  def grabForRead(
    lowerBound: Int,
    upperBound: Int,
    alignStart: Int,
    rev: Boolean
  )(
    implicit toInt: S => Int,
    isReverse: S => Boolean = isReverse
  ): List[S] = {
    // drop sites that are no longer needed for either strand
    val dropBound = math.min(lowerBound, alignStart)
    fwd = fwd.dropWhile(s => toInt(s) < dropBound)
    this.rev = this.rev.dropWhile(s => toInt(s) < dropBound)

    // Holds the upperBound of the last seek for this strand. For example, after a seek up to 500,
    // a request up to 400 is served from the buffer alone.
    val oldMax = if (rev) oldMaxRev else oldMaxFwd
    if (oldMax < upperBound) {
      seekForRead(lowerBound, upperBound, alignStart, rev)
    }

    val buf = if (rev) this.rev else this.fwd
    buf
      .dropWhile(s => toInt(s) < lowerBound)
      .takeWhile(s => toInt(s) < upperBound)
      .toList

  }

  private[this] def seekForRead(
    lowerBound: Int,
    upperBound: Int,
    alignStart: Int,
    rev: Boolean
  )(
    implicit toInt: S => Int
  ): Unit = {
    // Same-strand sites before lowerBound are discarded, but other-strand sites are kept for a
    // later request.
    val maybeStore: S => Unit = rev match {
      // we're grabbing sites on the reverse strand
      case true =>
        { s =>
          if (!isReverse(s)) {
            fwd += s; ()
          }
        }
      // grabbing sites on the forward strand
      // we might get a site on the reverse strand here, just store it for
      // later use
      case false =>
        { s =>
          // we might at least be able to use this read for the reverse
          // strand later
          if (isReverse(s)) {
            this.rev += s; ()
          }
        }
    }

    def go(alignBound: Int): Unit =
      nextOpt(false) match {
        case None    => ()
        case Some(s) =>
          toInt(s) match {
            // this record is too early, drop it and continue
            case x if x < alignBound => go(alignBound)

            // we can at least use this read for tagging the other strand
            case x if x < lowerBound =>
              maybeStore(s)
              go(alignBound)

            // inside the requested window
            case x if x < upperBound =>
              store(s)
              go(alignBound)

            // past the window: keep the site and stop reading
            case x =>
              if (isReverse(s)) {
                this.rev += s
                // Throws if the site lies below the upper bound recorded by an earlier seek for
                // its strand.
                if (toInt(s) < oldMaxRev) {
                  throw new IllegalStateException(
                    s"Storing reverse site less than current max reverse: $x < $oldMaxRev"
                  )
                }
                // Records the requested upperBound rather than the site's position.
                oldMaxRev = upperBound
              } else {
                fwd += s
                if (toInt(s) < oldMaxFwd) {
                  throw new IllegalStateException(
                    s"Storing reverse site less than current max forward: $x < $oldMaxFwd"
                  )
                }
                oldMaxFwd = upperBound
              }
          }
      }

    // Reading starts one below alignStart. With alignStart 100, a site at 98 is dropped and one at
    // 99 is considered.
    go(alignStart - 1)
  }
}

class SimpleSiteBuffer(
  val sites: TabixReader.Iterator
) extends StrandSiteBuffer[SimpleSite](_.rev) {
  import SimpleSite._
  def nextLine() = this.sites.next()
  def fromLine(l: String): SimpleSite = {
    // Column 1 holds the position and column 2 the strand; any strand other than "+" or "-"
    // throws.
    val fields = l.split("\t")
    SimpleSite(
      fields(1).toInt,
      fields(2) match {
        case "+" => false
        case "-" => true
        case _   => throw new Exception(s"Invalid strand: ${fields(2)}")
      }
    )
  }
}
