package torravex.formats

import cats.Show
import cats.instances.string._
import cats.syntax.show._
import torravex.epiallele.SiteEnrichment.{RichSiteData, RichSiteOps}
import epiinfo.BuildInfo

/** Render a single record, using keys and values, or a row in tabular format */
object RecordRendering {

  /** Text and typographic conventions. */
  trait RecordRender[V] {

    type Data

    /**
     * Site columns always come first, and the subclass's join decides what separates them from the
     * data columns.
     */
    def render[S : RichSiteData](s: S, d: Data)(implicit ev: Show[V]): String =
      join(renderSite(s), renderData(data2Seq(d)))

    protected def data2Seq(d: Data): Seq[V]

    /** How to render reference sequence name, position, context, and strand in some text format. */
    protected def renderSite[S](s: S)(implicit ev: RichSiteData[S]): String

    /** How to render data for a single site in some text format. */
    protected def renderData(vs: Seq[V])(implicit ev: Show[V]): String

    /** How to bridge site and data renderings. */
    protected def join: (String, String) => String

  }

  /** Designate a record format as GFF. */
  trait RenderGFF[V] extends RecordRender[V] {

    /** Within-pair delimiter */
    def intraKV: String
    /** Between-pair delimiter */
    def interKV: String

    override def renderSite[S](s: S)(implicit ev: RichSiteData[S]): String =
      // GFF column order is sequence name, source (build name plus version), context as feature
      // type, start, end, empty score, strand and empty phase. A site at pos 100 spans 100 to 101.
      makeLine(Seq(s.chr, BuildInfo.name + BuildInfo.version, s.context, s.pos.toString, (s.pos + 1).toString, ".", s.strandString, "."))
  
    protected def keyValues: Seq[V] => Seq[(String, V)]
    
    override def renderData(vs: Seq[V])(implicit ev: Show[V]): String =
      makeLine(keyValues(vs).map{ case (k, v) => k.show + intraKV + v.show }, sep = interKV)

    /**
     * The site part and the attribute part are always split by a tab, whatever intraKV and interKV
     * are.
     */
    override protected def join: (String, String) => String = (sText, dText) => sText + "\t" + dText
  
  }

  /** Designate a record format as tabular, using a common delimiter to join fields into a line. */
  trait RenderTabular[V] extends RecordRender[V] {

    def delimiter: String = "\t"

    /**
     * Unlike GFF, context comes after the end column here. For example, pos 100 gives start 100
     * and end 101.
     */
    override def renderSite[S](s: S)(implicit ev: RichSiteData[S]): String = makeLine(Seq(s.chr, s.pos.toString, (s.pos + 1).toString, s.context, s.strandString), sep = delimiter)

    override def renderData(vs: Seq[V])(implicit ev: Show[V]): String = makeLine(vs.map(_.show), sep = delimiter)

    override protected def join: (String, String) => String = (sText, dText) => sText + delimiter + dText

  }

}
