package torravex.epiallele

import cats.Monoid
import cats.syntax.semigroup._

object MethylUpdate {
    // an updater folds one read's per-site methylation results (and its PDR call) into the running per-site counts
  sealed trait MethylUpdater extends ((MethylBySite, List[(SimpleSite, (Int, Int, Int))], Option[PdrCall]) => MethylBySite)

  private object Int3 {
    def empty: Int3 = int3Mon.empty

    implicit val int3Mon: Monoid[Int3] = new Monoid[Int3] {
      def empty: Int3 = (0, 0, 0)
      // Componentwise sum, e.g. (1,0,2) |+| (0,3,1) = (1,3,3).
      def combine(a: Int3, b: Int3): Int3 = (a, b) match { case ((a1, a2, a3), (b1, b2, b3)) => (a1 + b1, a2 + b2, a3 + b3) }
    }
  }

  private[torravex] object MethylSiteData {
    import Int3.int3Mon

    def empty: MethylSiteData = siteDataMonoid.empty

    implicit val siteDataMonoid: Monoid[MethylSiteData] = new Monoid[MethylSiteData] {
      def empty: MethylSiteData = (Int3.empty, Int3.empty)
      def combine(a: MethylSiteData, b: MethylSiteData): MethylSiteData = (a, b) match {
        case ((aMeth, aPdr), (bMeth, bPdr)) => (aMeth |+| bMeth, aPdr |+| bPdr)
      }
    }
  }

    // per-site info: overall methylation counts, and PDR-state counts
  private type Int3 = (Int, Int, Int)
  private type MethylSiteData = (Int3, Int3)

    // do the methylation state totaling for all sites, but do the PD-state-based totaling only for the first site
  object MethylUpdaterOneSitePDR extends MethylUpdater {
    import Int3.int3Mon
    import MethylSiteData.siteDataMonoid

      /** Return the methylation-by-site counter map with methylation results and the PDR state folded in. */
    def apply(currData: MethylBySite,
              newData: List[(SimpleSite, Int3)],
              maybePdr: Option[PdrCall]): MethylBySite = {
          // The first site gets both methylation and PDR counts; the remaining sites
          // get only methylation counts added.
        val (headSite, headData) = newData.head
        // newData must be non-empty, since head throws on an empty list; only this first site
        // receives the PDR triple.
        val headSiteFullData = currData.getOrElse(headSite, MethylSiteData.empty) |+| ((headData, PdrCall.tuplize(maybePdr)))
        // The head's updated entry goes into the seed map, so if the same site recurs in the tail
        // its methylation adds onto that entry rather than the stale one.
        newData.tail.foldLeft(currData + (headSite -> headSiteFullData))(procNewSite)
      }

    private[this] def procNewSite(fullData: MethylBySite, siteDataPair: (SimpleSite, Int3)): MethylBySite = {
      val (s, d) = siteDataPair
      // A site first seen here starts with zero PDR counts; an existing site keeps its PDR counts
      // unchanged.
      val newSiteValue = fullData.get(s).fold((d, Int3.empty))(curr => (curr._1 |+| d, curr._2))
      fullData + (s -> newSiteValue)
    }
  }

    // do the methylation state totaling, and also the PD-state-based totaling for every site
  object MethylUpdaterMultiSitePDR extends MethylUpdater {
    import MethylSiteData.siteDataMonoid

      /** Return the methylation-by-site counter map with methylation results and the PDR state folded in. */
      def apply(currData: MethylBySite,
                newData: List[(SimpleSite, Int3)],
                maybePdr: Option[PdrCall]): MethylBySite = {
          // Computed once per read; the same triple is added at every site, so a read spanning 3
          // sites raises the PDR counts at all 3.
          val pdr = PdrCall.tuplize(maybePdr)
          def foldfunc(acc: MethylBySite, sdPair: (SimpleSite, Int3)): MethylBySite = {
              val newCounts = (sdPair._2, pdr)
              acc + (sdPair._1 -> acc.getOrElse(sdPair._1, MethylSiteData.empty).|+|(newCounts))
          }

          newData.foldLeft(currData)(foldfunc)
      }
  }
}
