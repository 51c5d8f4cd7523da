package torravex

import java.io.{File, PrintWriter}

import scala.io.Source
import scala.jdk.CollectionConverters._

import htsjdk.samtools.{SAMFileHeader, SAMFileWriterFactory, SAMRecord, SAMSequenceDictionary, SAMSequenceRecord}

/** Small inputs that the tests make: a reference, bisulfite reads in a BAM, and the sites file. */
object Fixtures {

  /** A read aligned at 0-based `start`; `methylated` holds the 0-based positions of the CpG C
    * (forward) or G (reverse) that stay unconverted. */
  case class Read(chr: String, start: Int, len: Int, rev: Boolean, methylated: Set[Int] = Set())

  /** Alternating A and T, with a CpG at each given 0-based position. */
  def withCpGs(len: Int, cpgs: Int*): String = {
    val bases = Array.tabulate(len)(i => if (i % 2 == 0) 'A' else 'T')
    cpgs.foreach { p => bases(p) = 'C'; bases(p + 1) = 'G' }
    new String(bases)
  }

  /** chr1 with CpGs at 10, 20 and 30; chr2 with CpGs at 6 and 16. The last chr1 read lies past
    * its sites, so chr1 runs out of sites first and chr2 of reads. */
  val reference: Seq[(String, String)] = Seq("chr1" -> withCpGs(80, 10, 20, 30), "chr2" -> withCpGs(40, 6, 16))

  val reads: Seq[Read] = Seq(
    Read("chr1", 0, 40, rev = false, Set(10, 20)),
    Read("chr1", 5, 40, rev = false, Set(10, 20, 30)),
    Read("chr1", 8, 40, rev = true, Set(11, 31)),
    Read("chr1", 40, 40, rev = false),
    Read("chr2", 0, 30, rev = false, Set(6)),
    Read("chr2", 2, 30, rev = true, Set(17)))

  /** Forward reads turn every C to T, reverse reads every G to A, except where methylated. */
  def bisulfite(ref: String, r: Read): String =
    ref.slice(r.start, r.start + r.len).zipWithIndex.map { case (b, i) =>
      val p = r.start + i
      if (!r.rev && b == 'C' && !r.methylated(p)) 'T'
      else if (r.rev && b == 'G' && !r.methylated(p)) 'A'
      else b
    }.mkString

  def write(f: File, lines: Seq[String]): File = {
    val out = new PrintWriter(f)
    try lines.foreach(out.println) finally out.close()
    f
  }

  def lines(f: File): List[String] = {
    val src = Source.fromFile(f)
    try src.getLines().toList finally src.close()
  }

  def writeFasta(dir: File, seqs: Seq[(String, String)] = reference): File =
    write(new File(dir, "ref.fa"), seqs.flatMap { case (n, s) => Seq(s">$n", s) })

  /** Coordinate-sorted BAM with its index, written with htsjdk. */
  def writeBam(dir: File, seqs: Seq[(String, String)] = reference, rs: Seq[Read] = reads): File = {
    val header = new SAMFileHeader()
    header.setSortOrder(SAMFileHeader.SortOrder.coordinate)
    header.setSequenceDictionary(new SAMSequenceDictionary(
      seqs.map { case (n, s) => new SAMSequenceRecord(n, s.length) }.asJava))
    val bam = new File(dir, "reads.bam")
    val writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)
    val refs = seqs.toMap
    rs.zipWithIndex.foreach { case (r, i) => writer.addAlignment(samRecord(header, r, bisulfite(refs(r.chr), r), s"r$i")) }
    writer.close()
    bam
  }

  def samRecord(header: SAMFileHeader, r: Read, bases: String, name: String = "r"): SAMRecord = {
    val rec = new SAMRecord(header)
    rec.setReadName(name)
    rec.setReferenceName(r.chr)
    rec.setAlignmentStart(r.start + 1)
    rec.setCigarString(s"${bases.length}M")
    rec.setReadString(bases)
    rec.setBaseQualityString("I" * bases.length)
    rec.setReadNegativeStrandFlag(r.rev)
    rec.setMappingQuality(60)
    rec.setAttribute("XG", if (r.rev) "GA" else "CT")
    rec
  }

  /** The sites file as IndexSites makes it with `--compress 1`. */
  def indexSites(dir: File, fasta: File, context: String = "CG"): File = {
    val out = new File(dir, "sites.txt")
    IndexSites.main(Array("-C", context, "-I", fasta.getPath, "-O", out.getPath, "--compress", "1"))
    new File(out.getPath + ".gz")
  }
}
