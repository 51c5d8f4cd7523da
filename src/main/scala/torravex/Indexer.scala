package torravex

import scala.util.matching.Regex

import cats.implicits._
import cats.data.NonEmptyList
import com.typesafe.scalalogging._

import Strand._

/** Object to find sequence contexts in sequences. */
object Indexer extends LazyLogging {

  /** For taking the reverse complement of sequence context strings. */
  private[this] val complements = Map("A" -> "T", "C" -> "G", "G" -> "C", "T" -> "A")

  private[this] type MatchQuery = (Regex, String, Strand)

  /** Finder for the hits of a single context on both strands of a sequence.
    *
    * @param forwardContext The sequence context on the forward strand
    */
  private[this] final case class ContextFinder(forwardContext: String) {

    /**
     * An invalid context throws here, when the finder is built, not at search time.
     */
    private[this] val reverseContext = revcomp(forwardContext).fold(
      bads => throw new IllegalArgumentException(
        s"${bads.size} bad bases in query context ($forwardContext): ${bads.toList.mkString(", ")}"),
      identity(_)
    )

    /**
     * The lookahead regex consumes only the first base, so a minus match ends one past its start.
     * Adding length - 1 moves it to the context's last base, e.g. "CG" at 5 gives 6.
     */
    private[this] val adjRevPos: Int => Int = (reverseContext.length - 1) match {
      case 0 => identity
      case offset => (_ + offset)
    }

    private[this] val matches = (re: Regex, strand: Strand, seq: String) =>
      matches2Coords(strand)(re.findAllMatchIn(seq).toList)

    // Matched in uppercase, like the reverse context, whatever case the context was given in.
    private[this] val fwdRegex = context2Regex(forwardContext.toUpperCase)

    val search: String => ContextResults = {
      // A context equal to its reverse complement is matched once, and each hit is emitted on both
      // strands.
      if (reverseContext == forwardContext.toUpperCase) {
        // Context is its own reverse complement, so each forward match is also a reverse match
        (seq: String) => {
          val plusMatch = matches(fwdRegex, Plus, seq)
          val hits = plusMatch.flatMap(x =>
            List((x, Plus, forwardContext),
              (adjRevPos(x), Minus, forwardContext)))
          // Matches of a context longer than two bases may overlap (e.g. "ATAT" in "ATATAT"), so a
          // minus hit may precede the next plus hit: the hits of a longer context go unsorted.
          ContextResults(hits, forwardContext.length <= 2)
        }
      }
      else {
        (seq: String) => {
          val fwdHits = matches(fwdRegex, Plus, seq).map { (_, Plus, forwardContext) }

          val revRegex = context2Regex(reverseContext)
          val revHits = matches(revRegex, Minus, seq).map { x =>
            (adjRevPos(x), Minus, forwardContext)
          }

          // Forward hits come before reverse hits, so the list is not sorted and presorted is
          // false.
          ContextResults(fwdHits ::: revHits, false)
        }
      }
    }
  }

  private[torravex] final case class ContextResults(
    val hits: List[(Int, Strand, String)], presorted: Boolean)

  private[torravex] final case class IndexMatch(position: Int, context: String, strand: Strand) {
    final def pos: Int = position
    final def ctx: String = context
  }

  /** Create function to find hits of Cs in the given context.
    *
    * @param contexts The sequence context(s) that will be searched for
    * @return a function to find hits of Cs in the given context(s) on a sequence
    */
  def createHitFinder(contexts: NonEmptyList[String]): String => List[ContextResults] = {
    // Building every finder up front makes a bad context fail when createHitFinder is called.
    val finders = contexts.toList.map(ContextFinder(_))
    (seq: String) => finders.map(_.search(seq))
  }

  private[this] def context2Regex(ctx: String): Regex = {
    ctx.toList match {
      case Nil => throw new IllegalArgumentException(
        "Cannot create context regex from empty string")
      case _ :: Nil => ctx.r
      // Lookahead for the rest of the context so overlapping matches are all found
      case _ => s"${ctx.head}(?=${ctx.tail})".r
    }
  }

  private[this] def matches2Coords(strand: Strand)(
    matches: List[Regex.Match]): List[Int] = {
    type PosGetter = Regex.Match => Int
    val getPos: PosGetter = strand match {
      case Plus => _.start
      case Minus => _.end - 1
      // Any Strand value other than Plus or Minus is rejected.
      case _ => throw new IllegalArgumentException("Illegal strand: " + strand)
    }

    matches.map(getPos(_))
  }

  /** Reverse-complement a sequence context string.
    *
    * @param ctx Sequence context to reverse-complement
    * @return The reverse complement of the context, or the bad bases found in it
    */
  private[this] def revcomp(ctx: String): Either[NonEmptyList[String], String] = {
    // Uppercased characters drive the complement lookup, but bad bases are reported as originally
    // written.
    val (bads, goods) = ctx.toUpperCase.toList.zip(ctx.toList).foldLeft(
        (List.empty[String], List.empty[String])) { (memo, chars) =>
      val (bads, goods) = memo
      val (upper, orig) = chars

      complements.get(upper.toString) match {
        case None => (orig.toString :: bads, goods)
        // Prepending both complements and reverses, e.g. "CA" gives "TG". Bad bases also come out
        // in reverse order.
        case Some(c) => (bads, c :: goods)
      }
    }

    // Any bad base gives a Left, so a context must contain only A, C, G or T in either case.
    bads.toNel.toLeft(goods.mkString(""))
  }

}
