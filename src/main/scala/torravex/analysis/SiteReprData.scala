package torravex.analysis

import cats._
import cats.syntax.show._
import cats.instances.int._

import torravex.Strand
import torravex.Strand.Strand

/**
  * Common infrastructure for aspects of site records
  */
object SiteReprData {

  /** Chromosome, site position and context, as read from a record without strand or end. */
  type BasicSiteCtx = (Chromosome, Int, Context)

  /**
    * Access properties (including field names) of a type which captures sites with (at least) chromosome and step.
    * @tparam T Type to access with this instance
    */
  trait SiteLens[T] {
    
    /**
      * Chromosome lens
      */
    def chr: T => Chromosome

    /**
      * Locus/step lens
      */
    def loc: T => Int

    /**
      * Conversion to collection of strings
      */
    def fields: T => Seq[String]

    def fieldNames: Seq[String]
  }



  /** Capabilities/behavior we demand of minimal site record representations */
  trait MinSiteData[T] extends SiteLens[T] {

    def pos : T => Int

    /** The genomic coordinate is the site locus/step. */
    override def loc = pos
  
    override def fieldNames = Seq("chr", "start")
    
  }
  
  
  
  object MinSiteData {
    
    /**
     * `loc` is inherited from MinSiteData and returns `pos`, so `fields` emits the second tuple
     * element as the start.
     */
    implicit object Tuple3SiteWithContext extends MinSiteData[(Chromosome, Int, Context)] {
      def chr = _._1
      def pos = _._2
      def context: ((Chromosome, Int, Context)) => Context = _._3
      def fields = s => Seq(chr(s).show, loc(s).show, context(s).show)
      override def fieldNames = Seq("chr", "start", "context")
    }
    
    /**
     * Renders a tuple as "(chr, pos, ctx)" with chromosome and context shown through their own
     * Show instances.
     */
    implicit val showBasicSiteCtx = Show.show[(Chromosome, Int, Context)]{
      case (chr, pos, ctx) => s"(${chr.show}, $pos, ${ctx.show})"
    }
  }
  
  
  
  /** Bed-file-like genomic regions are minimally specified by chromosome, start, and end. */
  trait Bed3SiteData[T] extends SiteLens[T] {
    def start : T => Int
    def end : T => Int
    /**
     * Sorting and locus-based lookups see only the start; the end plays no part.
     */
    def loc = start
    override def fieldNames = Seq("chr", "start", "end")

  }
  
  
  
  implicit class MinSiteOps[T](t: T)(implicit ev: MinSiteData[T]) {
    def chr = ev.chr(t)
    def pos = ev.pos(t)
    def loc = pos
    def fields = ev.fields(t)
  }
  
  
  
  implicit class Bed3Ops[T](t: T)(implicit ev: Bed3SiteData[T]) {
    def chr = ev.chr(t)
    def start = ev.start(t)
    def loc = start
    def end = ev.end(t)
    def fields = ev.fields(t)
  }
  
  
  
  implicit object SiteOps {
    /**
     * Orders by chromosome first, then by locus within a chromosome. For Bed3 types the locus is
     * the start, so two regions sharing chromosome and start compare equal whatever their ends.
     * Subtracting loci cannot overflow when both are non-negative, as SiteRecord and Bed3Record
     * require.
     */
    implicit def siteOrder[S](implicit ev: SiteLens[S]) = new Order[S] {
      override def compare(a: S, b: S): Int = {
        val byChr = implicitly[Order[Chromosome]].compare(ev.chr(a), ev.chr(b))
        byChr match {
          case 0 => ev.loc(a) - ev.loc(b)  // Same chromosome; compare by locus.
          case _ => byChr  // Different chromosome; compare by chromosome.
        }
      }
    }
  }
  
  
  
  /** Types for which implicit SiteLens[_] is available (have MinSiteData[_]), and which have context and strand */
  abstract class RichSiteData[T](t: T)(implicit ev: MinSiteData[T]) extends MinSiteOps[T](t) with Contextualized with Stranded
  
  
  
  /** Types for which implicit Bed3SiteData[_] in scope */
  abstract class RichBed3Data[T](t: T)(implicit ev: Bed3SiteData[T]) extends Bed3Ops[T](t) with Contextualized with Stranded
  
  
  
  /** Minimal methylation site representation has chromosome, locus/step, methylation context, and strand */
  case class SiteRecord(chr: Chromosome, pos: Int, context: Context, strand: Strand) 
      extends Contextualized with Stranded
  
  object SiteRecord {
    /**
     * Only calls through SiteRecord(...) are checked; `new SiteRecord` and `copy` skip the
     * non-negative check.
     */
    def apply(chr: Chromosome, pos: Int, ctx: Context, strand: Strand): SiteRecord = {
      require(pos > -1, s"Negative site coordinate: $pos")
      new SiteRecord(chr, pos, ctx, strand)
    }
  }
  
  
  
  implicit object SiteRecordSiteData extends MinSiteData[SiteRecord] {
    def chr = _.chr
    def pos = _.pos
    def fields = r => Seq(chr(r).show, pos(r).show, r.context.show, r.strand.show)
    override def fieldNames = Seq("chr", "pos", "context", "strand")
  }
  
  
  
  case class Bed3Record(chr: Chromosome, start: Int, end: Int, context: Context, strand: Strand)
  
  
  
  object Bed3Record {
    def apply(chr: Chromosome, start: Int, end: Int, ctx: Context, strand: Strand): Bed3Record = {
      require(start > -1, s"Negative start coordinate: $start")
      // The end must lie strictly past the start, so every region covers at least one position:
      // start 10 with end 11 is the smallest allowed.
      require(end > start, s"End not past start: $end and $start, respectively")
      new Bed3Record(chr, start, end, ctx, strand)
    }
  }
  
  
  
  implicit object Bed3RecordBed3Data extends Bed3SiteData[Bed3Record] {
    def chr = _.chr
    def start = _.start
    def end = _.end
    def fields = r => Seq(chr(r).show, start(r).show, end(r).show, r.context.show, r.strand.show)
    override def fieldNames = Seq("chr", "start", "end", "context", "strand")
  }
  
}
