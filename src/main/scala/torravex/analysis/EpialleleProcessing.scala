package torravex.analysis

import scala.annotation.tailrec
import scala.io.Source
import scala.collection.mutable.{ ListBuffer, Map => MMap }
import cats.{ Order, Show }
import torravex.generic.Numerics.{ NormEntropy, Probability, Zpos }
import torravex.generic.Numerics.Probability.getProbVal
import torravex.generic.Numerics.Zpos.{ getZposVal, showZpos }
import torravex.tools.IOTools
import torravex.tools.IOTools.ExtantFile
import torravex.tools.IOTools.ExtantFile.{ showExtantFile, widenExtantFile }
import java.io.File

/**
 *
 * Functions for processing and basic analysis of epiallele data
 * in the context of sites of interest
 *
 */
object EpialleleProcessing {

  /** Parse of one line of epiallele data into its region and (length, value, count), or why it failed. */
  type EpiDataParse = String => Either[String, (SiteReprData.Bed3Record, (Int, Int, Int))]

  //--------------------------
  // Containers
  //--------------------------

  /**
   * A type class declaring a type which contains data of the size (length) of an epiallele,
   * its value (in various possible senses, but at this point just "index among other epialleles
   * of the same size"), and the count of observations of the particular epiallele.
   *
   * @tparam T the (self-)type for which the trait is being implemented for the particular instance
   */
  trait EpiRecLike[-T] {

    def length: T => Int
    def value: T => Int
    def count: T => Int

  }

  object EpiRecLike {
    private[this] type T2 = (Pattern, Int)
    private[this] type T3 = (Int, Int, Int)

    implicit object Tuple3EpiRecLike extends EpiRecLike[T3] {
      def length: T3 => Int = _._1
      def value: T3 => Int = _._2
      def count: T3 => Int = _._3
    }

    /**
     * Length is the pattern's size and value is its index, so records that carry a Pattern bucket
     * the same way as plain triples.
     */
    implicit object PatternCountEpiRecLike extends EpiRecLike[T2] {
      def length: T2 => Int = _._1.size
      def value: T2 => Int = _._1.get
      def count: T2 => Int = _._2
    }

  }

  /**
   * Enrichment for an `EpiRecLike` that abstracts the methods defined in the `EpiRecLike`
   * type class away from the implementing class, instead working with an implementation of it
   * explicitly.
   *
   * @param t the underlying implementing object with the "`EpiRecLike`ity"
   * @param ev implementation of the type class for the underlying implementing object
   * @tparam T the type for which the type class is being extended (implemented).
   */
  implicit class EpiRecOps[-T](t: T)(implicit ev: EpiRecLike[T]) {
    def length: Int = ev.length(t)
    def value: Int = ev.value(t)
    def count: Int = ev.count(t)
  }

  /**
   *  Info on the two most common epialleles, indicating the degree to
   *  which one or two alleles dominate.
   *
   *  @param first info on the most common ``epi''allele
   *  @param second info on the second most common allele, if present
   */
  private[analysis] case class Top2Data(
    first: (Pattern, Probability),
    second: Option[(Pattern, Probability)]
  )

  object Top2Data {
    private[this] val naRep = "NA"

    def apply(
      pair: ((Pattern, Probability), Option[(Pattern, Probability)])
    ): Top2Data = Top2Data(pair._1, pair._2)

    def apply(
      first: (Pattern, Probability),
      second: (Pattern, Probability)
    ): Top2Data = Top2Data(first -> Some(second))

    /**
     * The output always has four fields; a missing second allele is written as two "NA" values, so
     * rows line up with the header.
     */
    def getFields(d: Top2Data, showDoub: Double => String): Seq[String] = {
      import cats.instances.int._
      import cats.syntax.show._
      val Top2Data(first, second) = d
      val getSingleFields = (pp: (Pattern, Probability)) =>
        Seq(pp._1.get.show, showDoub(getProbVal(pp._2)))

      Seq(first._1.get.show, showDoub(getProbVal(first._2))) ++
        second.fold(Seq(naRep, naRep))(getSingleFields)
    }
  }

  /**
   * Fundamental epiallelic data for a collection of (single-site) observations, which have all been
   * determined to be of the same size.
   *
   * @param size number of CG sites in the observations
   * @param entropy the entropy (i.e. epiallelic diversity) of the collection
   * @param herfindahl (1 - herfindahl) is the probability two randomly sampled observations differ
   * @param numObs number of observations
   * @param numPatterns number of distinct epialleles underlying the observations
   * @param top2 data on the most common epiallele(s)
   */
  private[analysis] case class SizedEpiSiteData(
    size:           Zpos,
    entropy:        NormEntropy,
    herfindahl:     Probability,
    numObs:         Zpos,
    numPatterns:    Zpos,
    top2:           Top2Data
  )

  private object SizedEpiSiteData {
    import eu.timepit.refined.refineV
    import eu.timepit.refined.api.Refined
    import eu.timepit.refined.generic.Equal
    import eu.timepit.refined.collection.Size
    import cats.syntax.show._

    /**
     * An ordered listing of field names for columns describing the data for a collection
     * of observations for an epiallele, in the order they appear in tabular output.
     *
     */
    private[EpialleleProcessing] val epiDatSizedFieldNames: Seq[String] =
      Seq("length", "entropy", "herfindahl",
          "total_count", "num_patterns",
          "common1", "common1_prob", "common2", "common2_prob")

    /**
     * Nine fields: five from this record plus four from Top2Data, matching the nine header names
     * above.
     */
    private[this] type FieldsP = Size[Equal[9]]
    type StrictFields = Refined[Seq[String], FieldsP]
    implicit def toRawFields = (f: StrictFields) => f.value

    private[this] def rawFields(d: SizedEpiSiteData, showDoub: Double => String): Seq[String] = {
      val SizedEpiSiteData(size, ent, herf, nObs, nPatt, top2) = d
      Seq(size.show,
          showDoub(getProbVal(ent)),
          showDoub(getProbVal(herf)),
          nObs.show, nPatt.show) ++ Top2Data.getFields(top2, showDoub)
    }

    /**
     * Doubles are rounded HALF_UP to nDec places with trailing zeros kept, so with 3 places 0.8115
     * becomes "0.812" and 1.0 becomes "1.000".
     */
    def getFields(d: SizedEpiSiteData, nDec: Zpos = Refined.unsafeApply(3)): StrictFields = {
      def fieldsAttempt = refineV[FieldsP](
        rawFields(d,
          BigDecimal(_).setScale(nDec, BigDecimal.RoundingMode.HALF_UP).toString)
      )

      fieldsAttempt.fold(
        msg => // should never happen, but to be sure...
          throw new IllegalStateException(msg),
        identity
      )
    }
  }

  //-------------------------
  // Implementations
  //-------------------------

  // Summarise the observations at a site, grouped by epiallele length
  private[this] def procSiteData(
    data: Seq[(Int, Seq[(Int, Int)])]
  ): Either[String, Seq[SizedEpiSiteData]] = {
    import mouse.boolean._

    // An empty map yields a Left rather than throwing, and the caller turns it into an exception.
    data.nonEmpty either (
      "Attempted to process empty epialleles data",
      data.sortBy(_._1) map { case(len, obs) =>
        val epiLen = Zpos.unsafe(len)
        val numPatt = Zpos(obs.size) getOrElse
          (throw new Exception(s"No observations for size $len"))

        // a single pattern: no diversity, and it is certain to be the most common
        if (obs.size == 1)
          // With one pattern its probability is 1, so entropy is 0 and the Herfindahl sum of
          // squares is exactly 1.
          SizedEpiSiteData(
            epiLen, Probability.unsafe(0.0), Probability.unsafe(1.0), Zpos.unsafe(obs.head._2),
            numPatt, Top2Data((Pattern(len, obs.head._1),
                               Probability.unsafe(1.0)), None))

        else {
          // patterns ordered by descending count
          val (ordObs, counts) = (obs sortBy (- _._2)).unzip
          val n = obs.unzip._2.sum
          val probs = counts map (_.toDouble / n)

          // Entropy accumulates -p·log2(p) in bits and the Herfindahl index accumulates p². For
          // example, counts 3 and 1 give probabilities 0.75 and 0.25, so entropy ≈ 0.811 and
          // Herfindahl = 0.5625 + 0.0625 = 0.625.
          val (rawEnt, rawHerf) = probs.foldLeft(0.0 -> 0.0) {
            case (hh, p) => (hh._1 - p * log2(p), hh._2 + p * p)
          }

          // This branch is only reached with at least two entries, so ordObs.tail.head and
          // probs.tail.head always exist.
          val top2 = Top2Data((Pattern(len, ordObs.head),
                              Probability.unsafe(probs.head)),
                              (Pattern(len, ordObs.tail.head),
                              Probability.unsafe(probs.tail.head)))

          // Entropy is divided by the epiallele length to normalise it, so for length 2 the 0.811
          // from above is stored as ≈ 0.406.
          SizedEpiSiteData(
            epiLen, Probability.unsafe(rawEnt / getZposVal(epiLen)),
            Probability.unsafe(rawHerf), Zpos.unsafe(n), numPatt, top2)
        }

      }
    )
  }

  /**
   *  Summarises epialleles per site,
   *  collecting information on the epiallelic diversity among the observed epi-reads.  In particular,
   *  information entropy (H) and the Herfindahl index (HI) are computed along with
   *  maximum likelihood estimates for the two most prominent epialleles.
   *
   *  @tparam R a record type with data on the length, tallies, and indexing of the possible
   *            epialleles that can appear at the site of the given length
   *  @param in file with lines that identify an individual site
   *            and the epiallelic pattern observed for that site, see `parse`
   *  @param outfile file where the per-site summaries are to be written
   *  @param parse transforms a line of data into a site and an epiallelic record
   *
   */
  def processEpialleles[S, L <: SiteReprData.SiteLens[S], R : EpiRecLike](
    in: ExtantFile, outfile: File, parse: String => Either[String, (S, R)]
  )(implicit lens: L, showSite: Show[S]): Unit = {
    import cats.syntax.show._
    import SiteReprData.SiteOps._
    import SizedEpiSiteData.toRawFields

    // parse, throwing on error
    val forceParse = (l: String) => parse(l).fold(msg => throw new Exception(msg), identity)

    val source = Source.fromFile(in)
    val lines = source.getLines
    // Rejecting empty input here is what makes the unguarded lines.next below valid.
    if (!lines.hasNext) { source.close(); throw new IllegalArgumentException(s"Empty input file: ${in.show}") }
    IOTools.safeMkdirParent(outfile)
    val header = (lens.fieldNames ++ SizedEpiSiteData.epiDatSizedFieldNames).mkString("\t")

    // FileWriter truncates any existing file at this path.
    val output = new java.io.BufferedWriter(new java.io.FileWriter(outfile))
    // The writer is closed even when parsing or ordering throws, but any rows already written
    // remain in the file.
    try {
      output write header
      output.newLine

      // loop over sites
      @tailrec
      def go(
        currSite: S,
        hist:     MMap[Int, ListBuffer[(Int, Int)]],
        source:   Iterator[String],
        out:      java.io.BufferedWriter): Unit = {

          if (source.hasNext) {
            val (s, r) = forceParse(source.next)
            // zero if still same site, positive if a new site
            val compare = implicitly[Order[S]].compare(s, currSite)

            // Input must be grouped and sorted by site under Order[S]; records for the current
            // site are bucketed by length.
            if (compare == 0) {
              val l = r.length
              if (hist.contains(l)) hist(l) += (r.value -> r.count)
              else hist.put(l, ListBuffer(r.value -> r.count))
            }

            else {
              // A site that orders before the current one means the input is unsorted, so
              // processing stops rather than splitting one site's data across two outputs.
              if (compare < 0)
                throw new Exception(s"Sites may be out order; ${s.show} occurred after ${currSite.show}")
              else procSiteData(hist.view.mapValues(_.toSeq).toSeq).fold(
                msg => throw new Exception(msg),
                _ foreach { rec =>
                  out write (
                    lens.fields(currSite) ++
                    SizedEpiSiteData.getFields(rec)
                  ).mkString("\t")
                  out.newLine
                }
              )
              // The map is reused across sites, so it is cleared and then seeded with the new
              // site's first record; without the reseed that record would be lost.
              hist.clear()
              hist.put(r.length, ListBuffer(r.value -> r.count))
            }

            // The newly read site becomes the current one, so later lines are compared against it.
            go(s, hist, source, out)
          }

          // write out the last site
          else procSiteData(hist.view.mapValues(_.toSeq).toSeq).fold(
            msg => throw new Exception(msg),
            _ foreach { rec =>
              out write (lens.fields(currSite) ++ SizedEpiSiteData.getFields(rec)).mkString("\t")
              out.newLine
            }
          )

        }

      // The first record seeds the recursion; the emptiness check above guarantees this line
      // exists.
      val (s, r) = forceParse(lines.next)
      go(s,
         MMap(r.length -> ListBuffer(r.value -> r.count)),
         lines,
         output)

    } finally { output.close; source.close }

  }

}
