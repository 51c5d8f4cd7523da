package torravex

import cats.{Monoid, Order}
import cats.instances.int._
import cats.kernel.instances.SortedMapMonoid
import com.typesafe.scalalogging.LazyLogging

import scala.collection.immutable.SortedMap

import java.io.File

package object epiallele extends LazyLogging {

  private type Int3 = (Int, Int, Int)

  /**
    * Mapping from combination of epiallele length and number of constituent methylated CpG
    * sites to number of instances of that epiallele (of that length methylated CpG sites).
    */
  type EpiHist = SortedMap[(Int, Int), Int]
  object EpiHist {
    def empty = SortedMap.empty[(Int, Int), Int]
    /**
     * Lexicographic order on (length, methylated count), which the sorted-map monoid needs.
     */
    private implicit val ordEpiLenEpiVal: Order[(Int, Int)] = Order.fromOrdering(implicitly[Ordering[(Int, Int)]])
    /**
     * Combining histograms adds the counts of keys present in both; keys in only one are kept as
     * they are.
     */
    implicit def epiHistMonoid: Monoid[EpiHist] = new SortedMapMonoid[(Int, Int), Int]
  }

  /** Bundle together methylated, unmethylated, and SNP counts for a region/window. */
  type MethylBySite = SortedMap[SimpleSite, (Int3, Int3)]
  object MethylBySite {
    def empty: MethylBySite = SortedMap.empty
  }

  /** Each site may have an associated epiallele histogram. */
  type EpiHists = SortedMap[SimpleSite, EpiHist]
  object EpiHists {
    implicit def epiHistsMonoid: Monoid[EpiHists] =
      // Merging per-site maps combines histograms at the same site with the histogram monoid.
      new SortedMapMonoid[SimpleSite, EpiHist]()(EpiHist.epiHistMonoid, SimpleSite.simpleSiteOrder)
  }

  private[epiallele]
  type MaybeEmitEpi = Seq[(SimpleSite, Call)] => Seq[(SimpleSite, Option[(Int, Int)])]

  /** Either failed files + reasons or successfully merged file + inputs */
  type FileMergeResult = Either[Seq[String], (File, Seq[File])]

  val callsFileSuffix = "_calls.txt"
  val episFileSuffix = "_epialleles.txt"

  val methCallsIndex = 5
  val totalCallsIndex = 6
  val snpCallsIndex = 7
  val callsFieldCount = 11

  def callsFiles: File => Seq[File] = listFiles(_: File, callsFileSuffix)
  def epiFiles: File => Seq[File] = listFiles(_: File, episFileSuffix)

  /**
    * Parse calls for a single read, and determine its PDR status if possible.
    * The observed preponderance of one or another methylation state will be used, if possible,
    * as the PDR status.
    *
    * @param calls Calls to parse
    * @param minCalls Minimum methylation or de-methylation call count for assertion
      *                of PDR status
    * @param maxSnps Maximum number of SNP sites spanned by a read for inclusion
      *               in analysis
    * @return Pair in which first element is collection of methylated and unmethylated
    *         call counts per site, and second element is PDR status, which may be
    *         undetermined and represented statically as an empty option
    */
  def parseReadCalls(calls: List[(SimpleSite, Call)], minCalls: Int, maxSnps: Int):
  (List[(SimpleSite, Int3)], Option[PdrCall]) = {
    @annotation.tailrec
    def go(cs: List[(SimpleSite, Call)],
           acc: List[(SimpleSite, Int3)],
           numS: Int):
    (List[(SimpleSite, Int3)], Int) = cs match {
      // Calls were prepended, so reversing restores input site order; sites with other calls are
      // absent.
      case Nil => (acc.reverse, numS)
      case (s, c) :: rest => c match {
        case m: MethCall =>
          // Each methylation call adds one to the total, and one to the methylated count only when
          // hasM.
          go(rest, (s, (if (m.hasM) 1 else 0, 1, 0)) :: acc, numS)
        case SnpCall => go(rest, (s, (0, 0, 1)) :: acc, numS + 1)
        case _ => go(rest, acc, numS)  // Drop any other call.
      }
    }

    val (acc, numS) = go(calls, List.empty, 0)
    // Reads spanning more SNP sites than allowed keep their per-site counts but get no PDR status.
    if (numS > maxSnps) {
      (acc, None)
    } else {
      // No need to keep the SNP count term of the triple.
      val (numM, numC) = acc.foldLeft((0, 0)) { case (totals, sdata) =>
        (totals._1 + sdata._2._1, totals._2 + sdata._2._2)
      }
      // Order matters: the threshold is checked first, then full methylation before none, so 3 of
      // 3 gives PdrM, 0 of 4 gives PdrU and 2 of 4 gives PdrD.
      val pdr = {
        // Less evidence than threshold yields undefined PDR status.
        if (numC < minCalls) None
        // Perfect methylation is dominant indicator.
        else if (numC == numM) Some(PdrM)
        // No methylation is next possibility for dominant indicator.
        else if (numM == 0) Some(PdrU)
        // We're here by elimination; demethylation is co-dominant indicator.
        else Some(PdrD)
      }
      (acc, pdr)
    }
  }

  val isJunkChromosome: String => Boolean =
    chrom => chrom.startsWith("chrUn") || chrom.endsWith("random")

  /**
    * Find the files with the given suffix within the given folder.
    *
    * @param folder Path to folder to explore
    * @param suffix Suffix that a file's name must have
    * @return Collection of matching files within the folder
    */
  private[this] def listFiles(folder: File, suffix: String): Seq[File] = {
    // A non-directory fails here with IllegalArgumentException rather than reaching a null
    // listing.
    require(folder.isDirectory, s"Folder for files request isn't a isn't a directory: ${folder.getPath}")
    folder.listFiles.toSeq.filter(_.getName.endsWith(suffix))
  }

}
