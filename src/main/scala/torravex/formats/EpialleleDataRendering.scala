package torravex.formats

import cats.instances.int._
import torravex.epiallele.SiteEnrichment

object EpialleleDataRendering {

  type EpiDataTuple = (Int, Int, Int)

  /** Rendering of data for an epiallele call includes epiallele length, epivalue, and number of observations. */
  def epiTuple2Seq: EpiDataTuple => Seq[Int] = { case (epiLen, epiVal, numObs) => Seq(epiLen, epiVal, numObs) }

  /** Combine the record rendering behavior with the epiallele data specification. */
  sealed trait EpialleleRender { this: RecordRendering.RecordRender[Int] =>
    type Data = EpiDataTuple
    def apply[S: SiteEnrichment.RichSiteData](s: S, d: Data): String = render(s, d)
    final protected def data2Seq(d: Data): Seq[Int] = epiTuple2Seq(d)
  }

  /** Create standard renderings for delimited file and GFF. */
  final case class EpialleleRenderRow(override val delimiter: String = "\t") extends EpialleleRender with RecordRendering.RenderTabular[Int]
  class EpialleleRenderGFF(val intraKV: String, val interKV: String)
    extends EpialleleRender with RecordRendering.RenderGFF[Int] {
    protected def keyValues: Seq[Int] => Seq[(String, Int)] =
      // The zip pairs names by position and drops any values beyond the three names.
      EpialleleRenderGFF.fieldNames.zip(_)
  }
  object EpialleleRenderGFF {
    /**
     * Hand-written because this is not a case class, so pattern matching still gets both
     * delimiters.
     */
    def unapply(r: EpialleleRenderGFF): Option[(String, String)] = Some(r.intraKV -> r.interKV)
    /**
     * The order must match epiTuple2Seq: length, epivalue, observation count.
     */
    val fieldNames = Seq("L", "x", "n")
    def apply(intraKV: String = defaultIntraKeyValueGFF,
              interKV: String = defaultInterKeyValueGFF): EpialleleRenderGFF =
      new EpialleleRenderGFF(intraKV, interKV)
  }

}
