/*
 * Abstracts over site records carrying chromosome, position, strand and context: a RichSiteData
 * instance extracts each field, and RichSiteOps lets any type with such an instance use plain
 * field syntax.
 */
package torravex.epiallele

import cats.instances.int._

// just a handy place to dump some traits to abstract over site info
object SiteEnrichment {

  /**
   * Tuple of chr string, site and context string, in the order ESSRichSiteData reads them.
   */
  type EnrichedSimpleSite = (String, SimpleSite, String)

  trait RichSiteData[-T] {
    def chr: T => String
    def pos: T => Int
    def strandString: T => String
    def context: T => String
  }

  object RichSiteData {

    implicit object ESSRichSiteData extends RichSiteData[EnrichedSimpleSite] {
      def chr: EnrichedSimpleSite => String          = _._1
      def pos: EnrichedSimpleSite => Int             = _._2.pos
      def strandString: EnrichedSimpleSite => String = _._2.strandString
      def context: EnrichedSimpleSite => String      = _._3
    }

  }

  implicit class RichSiteOps[-T](t: T)(implicit ev: RichSiteData[T]) {
    def chr: String                  = ev.chr(t)
    def pos: Int                     = ev.pos(t)
    def strandString: String         = ev.strandString(t)
    def context: String              = ev.context(t)
  }

}
