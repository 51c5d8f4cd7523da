package torravex.analysis

import java.io.{BufferedWriter, File, FileWriter}

import scala.io.Source
import cats.{Alternative, Order, Show}
import cats.data.NonEmptyList
import cats.instances.either._
import cats.instances.int._
import cats.instances.list._
import cats.instances.string._
import cats.syntax.either._
import cats.syntax.eq._
import cats.syntax.semigroup._
import cats.syntax.show._
import mouse.boolean._
import epiinfo.BuildInfo
import torravex.formats.{GffAttrSepSpec, defaultInterKeyValueGFF, defaultIntraKeyValueGFF, makeLine}
import torravex.formats.EpialleleDataRendering.EpialleleRenderGFF
import torravex.formats.MethylDataRendering.MethylRenderGFF
import torravex.Strand
import torravex.Strand._
import torravex.epiallele.SiteEnrichment.RichSiteData
import torravex.tools.IOTools
import torravex.analysis.MethylVector.methylVectorSG

object CombineSiteRecords {

  /** Alias to clarify semantics and decrease reader's cognitive load. */
  private type Loc3Ctx = (String, Int, Strand, Context)

  /** Components of a site record: location-context triple and value */
  private type SimpleRecDat[D] = (Loc3Ctx, D)

  /**
   * Left lists the unparseable lines; Right(None) means the input was empty and nothing was
   * written.
   */
  private type RawMergeResult = Either[NonEmptyList[String], Option[File]]

  private type EpiRecDat = SimpleRecDat[(Int, Int, Int)]
  private type MethylRecDat = SimpleRecDat[MethylVector]

  private implicit val showLoc3: Show[Loc3Ctx] =
    Show.show[Loc3Ctx] { l => s"(${l._1}, ${l._2}, ${l._3.show}, ${l._4.show})" }

  private trait SiteLike[-T] extends WithContext[T] {
    def chrName: T => String
    def loc: T => Int
    def strand: T => Strand
  }
  private implicit def showSiteLike[T](implicit ev: SiteLike[T]): Show[T] =
    Show.show[T] { t => s"(${t.loc}, ${t.strand.show}, ${t.context.show})" }

  implicit class SiteLikeOps[-T](t: T)(implicit ev: SiteLike[T]) {
    def chrName: String = ev.chrName(t)
    def loc: Int = ev.loc(t)
    def pos: Int = loc
    def context: Context = ev.context(t)
    def ctx: Context = context
    def contextLength: Int = context.length
    def ctxLen: Int = contextLength
    def strand: Strand = ev.strand(t)
    def isPlus: Boolean = strand === Plus
    /**
     * Any strand other than Plus counts as reverse.
     */
    def isMinus: Boolean = ! isPlus
    def isForward: Boolean = isPlus
    def isReverse: Boolean = isMinus
  }

  private implicit def loc3CtxSiteLike: SiteLike[Loc3Ctx] = new SiteLike[Loc3Ctx] {
    override def chrName: ((String, Int, Strand, Context)) => String = _._1
    override def loc: ((String, Int, Strand, Context)) => Int = _._2
    override def strand: ((String, Int, Strand, Context)) => Strand = _._3
    override def context: ((String, Int, Strand, Context)) => Context = _._4
  }

  /**
   * Any Throwable becomes a Left carrying only its message.
   */
  private implicit def lift2Safe[D]: (String => SimpleRecDat[D]) => (String => Either[String, SimpleRecDat[D]]) =
    f => s => try { Right(f(s)) } catch { case e: Throwable => Left(e.getMessage) }

  private implicit def loc3CtxRichSiteData: RichSiteData[Loc3Ctx] = new RichSiteData[Loc3Ctx] {
    override def chr: Loc3Ctx => String = _._1
    override def pos: Loc3Ctx => Int = _._2
    // Records are rendered with "." as strand, whatever strand the site had.
    override def strandString: Loc3Ctx => String = _ => "."
    override def context: Loc3Ctx => String = _._4.show
  }
  
  /**
    * Combine records of the same site across strands in a single pass through a sorted file.
    *
    * Records for the same site (either single-site methylation data or epiallele data) must
    * occur on consecutive lines.
    */
  sealed trait Merger extends ((File, File) => Either[NonEmptyList[String], Option[File]]) {
    /**
      * Whether to check for order in the input file
      */
    protected def reqOrd: Boolean = true

    /**
      * Whether the coordinate of next record being identical to preceding is acceptable
      */
    protected def allowMultiCoord: Boolean

    /**
     * With repeated coordinates allowed, an equal position counts as ordered.
     */
    private def ordIntraChr: (Int, Int) => Boolean =
      if (allowMultiCoord) (a, b) => b >= a else (a, b) => b > a

    /**
     * Right means b may follow a. Chromosome order is used only when both names are recognised;
     * otherwise the names are compared as text.
     */
    protected def outOfOrder(a: Loc3Ctx, b: Loc3Ctx): Either[String, Unit] = {
      val (nA, nB) = (a.chrName, b.chrName)
      /* Compare as chromosomes when both names are recognized, otherwise as plain text. */
      val (cmp, (rA, rB)) = (Chromosome(nA), Chromosome(nB)) match {
        case (Some(cA), Some(cB)) => (implicitly[Order[Chromosome]].compare(cA, cB), (cA.toString, cB.toString))
        case _ => (implicitly[Order[String]].compare(nA, nB), (nA, nB))
      }
      val res =
        if (cmp == 0) ordIntraChr(a.loc, b.loc).either("Coordinate", ())
        else (cmp < 0).either("Chromosome", ())
      res.left.map(msgCtx => s"$msgCtx disorder: ${a.loc.show} vs. ${b.loc.show}")
    }

    /**
     * Disorder is raised as an IllegalStateException instead of a Left.
     */
    protected def checkOrder(a: Loc3Ctx, b: Loc3Ctx): Unit =
      if (!reqOrd) ()
      else outOfOrder(a, b).fold({ msg => throw new IllegalStateException(msg) }, { _ => () })
  }

  trait MethylMerger extends Merger {
    /**
     * Methyl files hold one record per site and strand, so a repeated coordinate is disorder.
     */
    override protected final val allowMultiCoord: Boolean = false

    def safeRead: String => Either[String, MethylRecDat]

    def renderRecord: MethylRecDat => String

    /** Whether to move a reverse-strand record's position back by its context length, less one, when rendering. */
    def adjustMinusStrand: Boolean = true

    /**
      * Combine forward-strand site records and add to the corresponding reverse-strand site record.
      *
      * @param infile Path to file to sum records when possible
      * @param outfile Path to file to write
      * @return Single-element or empty list if outcome is success, [[Right]], (containing outfile, if it was written);
      *         otherwise, [[Left]] containing list of malformed lines
      */
    override def apply(infile: File, outfile: File): RawMergeResult = {
      // A missing input fails with IllegalArgumentException before anything is read or written.
      require(infile.isFile, s"Missing input file to combine records: ${infile.getPath}")

      // An empty input returns before the output file is created or truncated.
      if (infile.length == 0) return Right(None)
      val sameSite = (a: Loc3Ctx, b: Loc3Ctx) => {
        // A reverse record pairs with the forward record whose position is its own less the
        // context length plus one. With a context of length 2, forward at 100 pairs with reverse
        // at 101. Chromosome and context must also match.
        b.loc === a.loc + b.contextLength - 1 && a.chrName === b.chrName && a.context === b.context
      }
      val (firstRecord, lines, source) = initParse(infile, safeRead, "Single-site methyl")

      IOTools.safeMkdirParent(outfile)
      val out = new BufferedWriter(new FileWriter(outfile))

      val adjRevStrand: MethylRecDat => MethylRecDat =
          if (! adjustMinusStrand) identity[MethylRecDat]
          else { case ((chrName, pos, strand, ctx), data) => ((chrName, pos - (ctx.length - 1), strand, ctx), data) }
      val render = {
        (r: MethylRecDat, allRev: Boolean) => renderRecord(if (adjustMinusStrand && allRev) adjRevStrand(r) else r)
      }

      try {
        if (lines.isEmpty) {
          out.write(render(firstRecord, firstRecord._1.isReverse)); out.newLine()
          Right(Some(outfile))
        } else {
          /* Check each pair of line-adjacent records. */
          val (badLines, lastRecord, doneWithLast) =
            // Fold state is the unparseable lines, the last good record, and whether that record
            // has already been written.
            lines.foldLeft((Seq.empty[String], firstRecord, false)) {
              case ((bads, prevRec @ ((prevL3C, prevData)), alreadyWritten), l) =>
                // An unparseable line is collected and skipped, so the next good line is compared
                // with the last good one.
                safeRead(l).fold(
                  { _ => (bads :+ l, prevRec, alreadyWritten) },
                  { recDat =>
                    val (l3c, data) = recDat
                    // Disorder throws rather than being collected, so it escapes apply. Methyl
                    // data allows no repeated coordinate on a chromosome.
                    checkOrder(prevL3C, l3c)
                    /* Reverse or add raw data, depending on strand and match state, and write if appropriate. */
                    val (output, doneFlag) = {
                      // Decide what the previous record's turn has produced. A forward record is
                      // held back until the next line shows whether a reverse partner follows. A
                      // reverse record is written alone unless it joined the preceding forward
                      // record. The Boolean paired with the output list asks for reverse-position
                      // adjustment when rendering.
                      if (l3c.isForward) {
                        if (prevL3C.isForward) ((List((prevL3C, prevData)), false), false)
                        else if (!alreadyWritten) ((List((prevL3C, prevData)), true), false)
                        else ((List(), false), false)
                      } else if (prevL3C.isForward) {
                        // The summed record keeps the forward coordinates and is rendered without
                        // adjustment. The done flag tells the next step that this reverse record
                        // was already written.
                        if (sameSite(prevL3C, l3c)) ((List((prevL3C, prevData |+| data)), false), true)
                        else ((List((prevL3C, prevData)), false), false)
                      } else ((if (alreadyWritten) List() else List((prevL3C, prevData)), true), false)
                    }
                    /* Write any lines that were cleared to print, and update the previous line. */
                    output._1 foreach { r => out.write(render(r, output._2)); out.newLine() }
                    (bads, recDat, doneFlag)
                  }
                )
            }
          /* Flush last line, if it hasn't been. */
          if (doneWithLast) ()
          else { out.write(render(lastRecord, lastRecord._1.isReverse)); out.newLine() }
          // Any unparseable line makes the result a Left, even though the output file has been
          // fully written.
          NonEmptyList.fromList(badLines.toList).toLeft(Some(outfile))
        }
      } finally {
        out.close()
        source.close()
      }
    }
  }

  def getSiteDataFromGff: Seq[String] => Either[String, Loc3Ctx] =
    // Exactly nine GFF columns are required. Start comes from the fourth column, strand from the
    // seventh and the context from the third (feature type).
    fields => if (fields.size != 9) Left(s"GFF record has 9 fields; got ${fields.size}: $fields") else {
      for {
        pos <- try { Right(fields(3).toInt) } catch { case e: NumberFormatException => Left(s"Got ${fields(3)} as start coordinate -- ${e.getMessage}") }
        strand <- try { Right(Strand.withName(fields(6))) } catch { case e: Throwable => Left(s"Strand parse failed on ${fields(6)} -- ${e.getMessage}") }
      } yield (fields(0), pos, strand, Context(fields(2)))
    }

  final case class MethylMergeGff(intraKV: String = defaultIntraKeyValueGFF, interKV: String = defaultInterKeyValueGFF)
      extends GffAttrSepSpec(intraKV, interKV) with MethylMerger {

    def safeRead: String => Either[String, MethylRecDat] = { l =>
      val fields = l.split("\t").toSeq
      getSiteDataFromGff(fields).flatMap { siteInfo =>
        // Each attribute must split into exactly two parts, or the whole line fails. Keys are
        // ignored and values are kept in order.
        val (fails, tallyTexts) = Alternative[List].separate(fields.last.split(interKV).toList.map{ kv => kv.split(intraKV).toList match {
          case List(_, v) => v.asRight[String]
          case _ => kv.asLeft[String]
        }})
        if (fails.nonEmpty) Left(s"Failed to read methyl GFF line: $l")
        else extractMethylTallies(tallyTexts).flatMap(MethylVector.apply).map((siteInfo, _))
      }
    }

    private[this] val renderer: MethylRenderGFF = MethylRenderGFF(intraKV, interKV)

    def renderRecord: MethylRecDat => String = r => renderer(r._1, MethylVector.toTuple(r._2))
  }

  final case class MethylMergeDelimited(hasEndPos: Boolean, delimiter: String = "\t", useEndPos: Option[Boolean] = None) extends MethylMerger {
    private[this] val readSite: Seq[String] => Either[String, Loc3Ctx] = { fields =>
      // The context column follows the optional end column, and strand comes right after context.
      val ctxIdx = if (hasEndPos) 3 else 2
      // A line too short for the site columns becomes a Left instead of throwing.
      if (fields.size < ctxIdx + 2) Left(s"Too few fields for site (${fields.size})") else
      tryReadPosAndStrand(fields(1), fields(ctxIdx + 1)).map { case (pos, strand) => (fields(0), pos, strand, Context(fields(ctxIdx))) }
    }

    def safeRead: String => Either[String, MethylRecDat] = { l =>
      val fields = l.split(Utilities.safeSplitDelimiter(delimiter)).toSeq
      for {
        site <- readSite(fields)
        rawData <- extractMethylTallies(fields)
        refData <- MethylVector.apply(rawData)
      } yield (site, refData)
    }

    private[this] val siteFieldsText: Loc3Ctx => Seq[String] = {
      lazy val base = (l3c: Loc3Ctx) => Seq(l3c.chrName, l3c.pos.toString)
      lazy val ctxText = (l3c: Loc3Ctx) => l3c.context.show
      // When set, useEndPos overrides hasEndPos for output only; the end is written as position
      // plus one.
      if (useEndPos.getOrElse(hasEndPos)) { l3c: Loc3Ctx => base(l3c) ++ Seq((l3c.pos + 1).toString, ctxText(l3c)) }
      else { l3c: Loc3Ctx => base(l3c) :+ ctxText(l3c) }
    }

    def renderRecord: MethylRecDat => String =
      sdPair => (siteFieldsText(sdPair._1) ++ MethylVector.toValues(sdPair._2).map(_.show)).mkString(delimiter)
  }

  private def extractMethylTallies: Seq[String] => Either[String, Seq[Int]] =
    fields => {
      val nFieldsNeeded = 6
      // The tallies are the last six fields, so any extra leading columns are ignored.
      Either.cond(fields.size >= nFieldsNeeded, fields.takeRight(nFieldsNeeded), s"Too few fields (${fields.size} < $nFieldsNeeded)")
          .flatMap { fs => try { Right(fs map (_.toInt)) } catch { case _: NumberFormatException => Left(s"Int conversion failed for at least one field: ${fs.mkString(", ")}") } }
    }

  private def extractEpiData: Seq[String] => Either[String, (Int, Int, Int)] =
    // Exactly three integers are accepted, read as length, pattern value and count.
    fields => try { fields.map(_.toInt) match { case l :: x :: n :: Nil => Right((l, x, n)); case _ => Left(s"Expected 3 fields for epiallele data but got ${fields.size} (${fields.mkString(", ")})") } } catch { case _: NumberFormatException => Left(s"Integer parse failed for at least one field among these: ${fields.mkString(", ")}") }

  sealed trait EpialleleMerger extends Merger {
    /**
     * Epiallele files hold several records per site, so repeated coordinates are expected.
     */
    override protected final val allowMultiCoord: Boolean = true
    def safeRead: String => Either[String, EpiRecDat]
    def renderRecord: EpiRecDat => String

    /**
      * Combine forward-strand site records and add to the corresponding reverse-strand site record.
      *
      * @param infile Path to file to sum records when possible
      * @param outfile Path to file to write
      * @return Single-element or empty list if outcome is success, [[Right]], (containing outfile, if it was written);
      *         otherwise, [[Left]] containing list of malformed lines
      */
    override def apply(infile: File, outfile: File): RawMergeResult = {
      require(infile.isFile, s"Alleged path to epialleles file to merge isn't a file: ${infile.getPath}")

      // Short-circuit for empty input file.
      if (infile.length == 0) return Right(None)

      /* Allow same chromosome and context, at the same or the strand-adjacent position. */
      val sameSite = (a: Loc3Ctx, b: Loc3Ctx) => (a.loc === b.loc || b.loc === a.loc + b.contextLength - 1) && a.chrName === b.chrName && a.context === b.context
      val (firstRecord, lines, source) = initParse(infile, safeRead, "Epialleles")

      val merge: List[EpiRecDat] => List[EpiRecDat] = {
        // Single-strand groups are passed through, sorted by length, then pattern value.
        val byLenByVal = (rs: List[EpiRecDat]) => rs.sortBy { case (_, (len, x, _)) => (len, x) }
        // Without adjustment, reverse-only groups keep their own positions.
        if (! adjustMinusStrand) { rs => {
          val (fwds, revs) = rs.partition(_._1.isForward)
          if (fwds.isEmpty) byLenByVal(revs)
          else if (revs.isEmpty) byLenByVal(fwds)
          else {
            // Both strands present: the group is labelled with the head of the forward records.
            // Groups are built most recent first, so this is the last forward record read.
            val site = fwds.head._1
            val lengths = rs.map(_._2._1).distinct.sorted
            // For each distinct length, ascending, records at least that long are cut to their low
            // l bits and their counts summed per pattern, most observed first. With forward (2, 1,
            // 4) and reverse (3, 5, 2): l = 2 gives 1 and 5 % 4 = 1, so (2, 1, 6). l = 3 keeps
            // only (3, 5, 2).
            lengths.flatMap{ l =>
              val modulus = math.pow(2, l).toInt
              ((fwds.filter(_._2._1 >= l) ++ revs.filter(_._2._1 >= l)).foldLeft(Map.empty[Int, Int]){
                case (m, r) =>
                  val patt = r._2._2 % modulus
                  m + (patt -> (r._2._3 + m.getOrElse(patt, 0)))
              }.toList.sortBy{ case (_, obs) => -obs }).map{ case (patt, nObs) => (site, (l, patt, nObs)) }
            }
          }
        }} else {
          val adjRev: EpiRecDat => EpiRecDat = { case ((chrName, pos, strand, ctx), data) => ((chrName, pos - (ctx.length - 1), strand, ctx), data) }
          recs => {
            val (fwds, revs) = recs.partition(_._1.isForward)
            // The shift matters only for reverse-only groups; mixed groups take the forward site,
            // whose position needs no change.
            if (fwds.isEmpty) byLenByVal(revs.map(adjRev))
            else if (revs.isEmpty) byLenByVal(fwds)
            else {
              val site = fwds.head._1
              val lengths = recs.map(_._2._1).distinct.sorted
              lengths.flatMap { l =>
                val modulus = math.pow(2, l).toInt
                ((fwds.filter(_._2._1 >= l) ++ revs.filter(_._2._1 >= l)).foldLeft(Map.empty[Int, Int]){
                  case (m, r) =>
                    val patt = r._2._2 % modulus
                    m + (patt -> (r._2._3 + m.getOrElse(patt, 0)))
                }.toList.sortBy{ case (_, obs) => -obs }).map{ case (patt, nObs) => (site, (l, patt, nObs)) }
              }
            }
          }
        }
      }

      IOTools.safeMkdirParent(outfile)
      val out = new BufferedWriter(new FileWriter(outfile))
      // Each group is merged before any of it is written.
      def output(o: BufferedWriter, records: List[EpiRecDat]): Unit = { merge(records).foreach{ r => o.write(renderRecord(r)); o.newLine() } }

      try {
        if (lines.isEmpty) {
          output(out, List(firstRecord))
          Right(Some(outfile))
        } else {
          /* Check each pair of line-adjacent records. */
          val (badLines, lastGroup) =
            // Fold state is the unparseable lines and the current group, most recent first. The
            // group is never empty, since it starts and restarts with one record.
            lines.foldLeft((Seq.empty[String], List(firstRecord))) {
              case ((bads, prevrs @ ((prevL3C, _) :: _)), l) =>
                safeRead(l).fold(
                  { _ => (bads :+ l, prevrs) },
                  { recDat => {
                    val (l3c, _) = recDat
                    checkOrder(prevL3C, l3c)
                    // This check holds even when reqOrd is turned off, but only within one
                    // chromosome.
                    if (prevL3C.loc > l3c.loc && prevL3C.chrName === l3c.chrName) {
                      throw new IllegalStateException(s"${l3c.show} occurred after ${prevL3C.show} in file ${infile.getPath}; is it properly sorted?")
                    }
                    if (sameSite(prevL3C, l3c)) (bads, recDat :: prevrs)
                    else {
                      output(out, prevrs)
                      (bads, List(recDat))
                    }
                  }}
                )
            }
          // The last group is always written, because the fold only writes a group when a new site
          // starts.
          output(out, lastGroup)
          NonEmptyList.fromList(badLines.toList).toLeft(Some(outfile))
        }
      } finally {
        out.close()
        source.close()
      }
    }

    protected def adjustMinusStrand: Boolean = true
  }

  final case class EpiMergeGffRender(override val intraKV: String, override val interKV: String)
      extends EpialleleRenderGFF(intraKV, interKV) {
    override def renderSite[S](s: S)(implicit ev: RichSiteData[S]): String = {
      import torravex.epiallele.SiteEnrichment.RichSiteOps
      // The source column joins the build name and version, and the end is start plus one. Score,
      // strand and phase are ".".
      makeLine(Seq(s.chr, s"${BuildInfo.name}${BuildInfo.version}", s.context, s.pos.toString, (s.pos + 1).toString, ".", ".", "."), "\t")
    }
  }

  final case class EpialleleMergeGff(intraKV: String = defaultIntraKeyValueGFF, interKV: String = defaultInterKeyValueGFF)
      extends GffAttrSepSpec(intraKV, interKV) with EpialleleMerger {

    def safeRead: String => Either[String, EpiRecDat] = { l =>
      val fields = l.split("\t").toSeq
      getSiteDataFromGff(fields).flatMap { siteInfo =>
        val (fails, epiDataTexts) = Alternative[List].separate(fields.last.split(interKV).toList.map{ kv => kv.split(intraKV).toList match {
          case List(_, v) => v.asRight[String]
          case _ => kv.asLeft[String]
        }})
        if (fails.nonEmpty) Left(s"Failed to read epiallele GFF attr field (${fields.last}) from line: $l")
        else extractEpiData(epiDataTexts).map((siteInfo, _))
      }
    }

    private[this] val renderer: EpiMergeGffRender = EpiMergeGffRender(intraKV, interKV)

    def renderRecord: EpiRecDat => String = r => renderer(r._1, r._2)
  }

  final case class EpialleleMergeDelimited(hasEndPos: Boolean, sep: String = "\t") extends EpialleleMerger {
    private[this] val contextIndex: Int = if (hasEndPos) 3 else 2
    private[this] val strandIndex: Int = contextIndex + 1

    def safeRead: String => Either[String, EpiRecDat] = {
      val parse: Seq[String] => Either[String, Loc3Ctx] =
        fields => tryReadPosAndStrand(fields(1), fields(strandIndex)).map { case (pos, strand) =>
          (fields(0), pos, strand, Context(fields(contextIndex)))
        }
      l => {
        val fields = l.split(Utilities.safeSplitDelimiter(sep)).toSeq
        for {
          // A line too short for the site columns becomes a Left instead of throwing.
          site <- try { parse(fields) } catch { case _: ArrayIndexOutOfBoundsException => Left(s"Site parse failed: $l") }
          // The last three fields are length, pattern value and observation count.
          data <- try { fields.takeRight(3).map(_.toInt).toList match { case List(l, x, n) => Right((l, x, n)); case _ => Left(s"Too few fields to parse epiallele counts (in line: $l)") } } catch { case e: NumberFormatException => Left(s"Could not parse epiallele ints in line: $l (${e.getMessage})") }
        } yield (site, data)
      }
    }

    def renderRecord: EpiRecDat => String = if (hasEndPos) {
      case ((chrName, pos, _, ctx), (len, x, obs)) => Seq(chrName, pos.toString, (pos + 1).toString, ctx.show, len.show, x.show, obs.show).mkString(sep)
    } else {
      case ((chrName, pos, _, ctx), (len, x, obs)) => Seq(chrName, pos.toString, ctx.show, len.show, x.show, obs.show).mkString(sep)
    }
  }

  object StrandMerger {
    private[analysis] type StrandMergerResult = Either[(NonEmptyList[String], File), Option[File]]

    /**
      * Helping to return components common to each input format
      */
    private[analysis] sealed trait FormatParams[P] {
      /**
        * How to create the function that does the main work in resolving the strands.
        * @return Function to parameterize by format params and data type, and then provide with filepath
        *         from which to read and filepath to which to write; a failure carries the output path.
        */
      def createMerger: P => DataType => (File, File) => StrandMergerResult =
        // A failure is paired with the output path, which the caller may need to inspect or
        // remove.
        p => dt => (in, out) => dispatch(p)(dt)(in, out).left.map((_, out))

      protected def dispatch: P => DataType => (File, File) => RawMergeResult
    }

    implicit object FormatParamsGFF extends FormatParams[(String, String)] {
      def dispatch: ((String, String)) => DataType => (File, File) => RawMergeResult =
        seps => dt => (in, out) => dt match {
          case SingleSiteData => MethylMergeGff(seps._1, seps._2).apply(in, out)
          case Epialleles => EpialleleMergeGff(seps._1, seps._2).apply(in, out)
        }
    }

    implicit object FormatParamsTabular extends FormatParams[(Boolean, String)] {
      def dispatch: ((Boolean, String)) => DataType => (File, File) => RawMergeResult =
        endAndSep => dt => (in, out) => dt match {
          case SingleSiteData => MethylMergeDelimited(endAndSep._1, endAndSep._2).apply(in, out)
          case Epialleles => EpialleleMergeDelimited(endAndSep._1, endAndSep._2).apply(in, out)
        }
    }

    /**
      * Create the strand merger, writing output to a path inferred from the input path.
      *
      * @param dt The type of data about which this instance will need to operate
      * @param params The collection of parameters/settings relevant to the type of the format dispatcher
      * @return Function which runs the strand merger operation, given the input filepath
      */
    def apply[P](dt: DataType, params: P)(implicit ev: FormatParams[P]): File => StrandMergerResult =
      { f => apply(dt, params, inferOutput(f)).apply(f) }

    /**
      * Create the strand merger, writing output to the given path.
      * @param dt The type of data for which to combine records across strands.
      * @param params The collection of parameters relevant to the task at hand, for this specific format dispatcher.
      * @param outfile The destination to which to write the result from executing the function this produces.
      * @return Function that produces either the errors along with the output path (to the [[Left]])
      *         or, to the [[Right]], the file to which the result was written, if any.
      */
    def apply[P](dt: DataType, params: P, outfile: File)(implicit ev: FormatParams[P]): File => StrandMergerResult = { f =>
      ev.createMerger(params)(dt)(f, outfile)
    }

    private[torravex] def inferOutput(input: File): File = {
      val suffix = "merged"
      // The split runs over the file name only: "a.d/b.tsv" becomes "a.d/b.merged.tsv", and a name
      // with no dot gets ".merged" appended.
      val fields = input.getName.split("\\.").toSeq
      new File(input.getParentFile,
        if (fields.size > 1) (fields.init ++ Seq(suffix, fields.last)).mkString(".")
        else s"${input.getName}.$suffix"
      )
    }
  }

  private def tryReadPosAndStrand: (String, String) => Either[String, (Int, Strand)] =
    (posText, strandText) => for {
      pos <- Utilities.tryReadInt(posText)
      strand <- Utilities.tryReadStrand(strandText)
    } yield (pos, strand)
  
  /**
   * Unlike later lines, an empty file or an unparseable first line is fatal. The returned iterator
   * is already past the first line, and the caller closes the returned source.
   */
  private def initParse[R](f: File, safeRead: String => Either[String, R], context: String = ""): (R, Iterator[String], Source) = {
    require(f.isFile, s"Not a file: $f")
    val source = Source.fromFile(f)
    val lines = source.getLines()
    // On an iterator, isEmpty only checks hasNext, so no line is consumed here.
    val parseResult: Either[String, (R, Iterator[String])] = if (lines.isEmpty) Left(s"Empty input: $f") else {
      val l = lines.next()
      safeRead(l).fold({ msg => Left(s"${if (context.isEmpty) "" else s"($context) -- "}Failed to parse first line from $f:\n$l\n$msg") }, { res => Right((res, lines)) })
    }
    parseResult.fold({ msg => source.close(); throw new Exception(msg) }, { case (r, ls) => (r, ls, source) })
  }

}
