package torravex.epiallele

import java.io.File

import cats.Show
import torravex.formats.EpialleleDataRendering.EpialleleRender
import torravex.formats.MethylDataRendering.{MethylDataTuple, MethylRender}
import torravex.formats.EpialleleDataRendering
import torravex.generic.{BatchFileEff, CanOutputResultIO}

object Effects {

  private[epiallele] type CallsBatch = List[(SimpleSite, Call)]
  private type MethylRecDat = (SiteEnrichment.EnrichedSimpleSite, MethylDataTuple)
  private[epiallele] type EpiRecDat = (SiteEnrichment.EnrichedSimpleSite, EpialleleDataRendering.EpiDataTuple)

  implicit def showEpiRecordData(implicit render: EpialleleRender): Show[EpiRecDat] =
    Show.show(sd => render(sd._1, sd._2)(SiteEnrichment.RichSiteData.ESSRichSiteData))

  implicit def showMethylRecordData(implicit render: MethylRender): Show[MethylRecDat] =
    Show.show(sd => render(sd._1, sd._2)(SiteEnrichment.RichSiteData.ESSRichSiteData))

  /**
    * Related to methylation state file writing, this type represents the genomic and genetic context of a record as well
    * as all count information which is relevant to a single record line in a BS-seq epiallele methylation state results file.
    */
  class CallsFileEff(
    chr: String, outfile: File, context: String, minCalls: Int, maxSnps: Int)(
    implicit render: MethylRender, update: MethylUpdate.MethylUpdater)
    extends BatchFileEff[(MethylBySite, CallsBatch, Int), MethylRecDat, MethylBySite](outfile) with CanOutputResultIO[(MethylBySite, CallsBatch, Int), Seq[MethylRecDat], MethylBySite] {

    // Zero and negative thresholds are both rejected.
    require(minCalls > 0, s"Minimum calls count for PDR must be positive: ${minCalls}")
    require(maxSnps > -1, s"Maximum SNP count for PDR must be nonnegative: $maxSnps")

    /**
      * Process a single collection of site calls produced by a single read.
      *
      * @param input [[torravex.generic.IOEff.process]]
      * @return New piece of data to write to new line in file, along with updated current state
      */
    override def process(input: (MethylBySite, CallsBatch, Int)) = {
      val (currData, newCalls, alignZeroBased) = input
      // The batch must be nonempty; head throws on an empty list.
      val startInclusive = newCalls.head._1.pos
      // span stops at the first site at or past the read's aligned start. It splits correctly only
      // if entries iterate in ascending position. Sites before that point are written out and
      // dropped from the state.
      val (nowPast, stillActive) = currData span { _._1.pos < alignZeroBased }
      val (siteCallFlagsPairs, maybePDR) = parseCalls(newCalls)
      (result2Output(nowPast), update(stillActive, siteCallFlagsPairs, maybePDR))
    }

    /**
     * Flattens each site's nested counts into one record keyed by chromosome, site and context.
     */
    override def result2Output(res: MethylBySite) = res.toList map {
      case (site, ((m, c, s), (allM, allU, disc))) =>
        ((chr, site, context), (m, c, s, allM, allU, disc))
    }

    private def parseCalls = parseReadCalls(_: CallsBatch, minCalls, maxSnps)
  }

  /**
    * Related to epiallele state file writing, this type represents the genomic and genetic context of a record as well
    * as all count information which is relevant to a single record line in a BS-seq epiallele results file.
    */
  class EpiFileEff(outfile: File, chr: String, context: String, minSuppCalls: Int)(
    implicit render: EpialleleRender, emit: MaybeEmitEpi)
    extends BatchFileEff[(EpiHists, CallsBatch, Int), EpiRecDat, EpiHists](outfile) with CanOutputResultIO[(EpiHists, CallsBatch, Int), Seq[EpiRecDat], EpiHists] {

    // Zero is rejected as well as negatives.
    require(minSuppCalls > 0, s"Negative epiallele support threshold: $minSuppCalls")

    override def process(input: (EpiHists, CallsBatch, Int)) = {
      val (hists, newCalls, alignZeroBased) = input
      // Same flush rule as for methylation calls: histograms for sites before the read's start are
      // emitted, and the rest stay active.
      val (past, curr) = hists.span(_._1.pos < alignZeroBased)
      // Entries with no value, or with fewer calls than minSuppCalls, add nothing. Otherwise the count
      // for that key rises by one, starting from 0 when absent, so an existing 2 becomes 3.
      val res = emit(newCalls).foldLeft(curr){
        case (m, (_, None)) => m
        case (m, (_, Some((len, _)))) if len < minSuppCalls => m
        case (m, (s, Some(lenAndVal))) =>
          val mSub = m getOrElse(s, EpiHist.empty)
          m + (s -> (mSub + (lenAndVal -> (mSub.getOrElse(lenAndVal, 0) + 1))))
      }
      (result2Output(past), res)
    }

    /**
     * Emits one output row per histogram bin, so a site with three bins yields three rows.
     */
    override def result2Output(res: EpiHists) = res.toList flatMap {
      case (site, hist) => hist.toList map {
        case ((len, value), n) => ((chr, site, context), (len, value, n))
      }
    }
  }

}
