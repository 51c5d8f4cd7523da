/*
 * Tests library pieces: AssessOutput's order checks, Record's reading and writing of rows and GFF,
 * RegionalAggregation.recordsIn, the bounds of Pattern, and chromosome ordering.
 */
package torravex.analysis

import java.io.File
import java.nio.file.Path

import cats.syntax.eq._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import torravex.Fixtures._
import torravex.generic.Numerics.{Znn, Zpos}
import torravex.tools.AssessOutput

class LibraryTest {

  @Test def assessOutputFindsUnorderedAndRepeatedSites(@TempDir tmp: Path): Unit = {
    val f = write(new File(tmp.toFile, "sites.txt"), Seq("chr1\t5", "chr1\t9", "chr1\t9", "chr1\t7", "chr1\t8"))
    val (badSteps, repeats) = AssessOutput.checkSortedAndUniqueSites(f)
    // Positions 5,9,9,7,8 step by 4,0,−2,1. Each step below 1 is kept with the index of its first
    // position: (0,1) and (−2,2).
    assertEquals(Seq((0, 1), (-2, 2)), badSteps)
    assertEquals(Map(9 -> 2), repeats)
    // Each entry is (index, position, step), for the position that starts a non-positive step.
    assertEquals(Seq((1, 9, 0), (2, 9, -2)), AssessOutput.getUnordered(f).toSeq)
  }

  @Test def recordReadsRowsAndGffAndWritesGff(): Unit = {
    val expected = Record("chr1", 10, Pattern(3, 5), 2)
    assertTrue(Record.fromLine("chr1\t10\t11\tCG\t3\t5\t2").exists(_ === expected))
    // The comma form has no end column, yet both forms parse to the same record.
    assertTrue(Record.fromLine("chr1,10,CG,3,5,2", ",").exists(_ === expected))
    assertEquals("chr1\t.\tCG\t10\t11\t.\t.\t.\tL=3;x=5;n=2", expected.toGffLine("CG"))
    assertTrue(Record.fromGFF(expected.toGffLine("CG")).exists(_ === expected))
    // Pattern 8 needs four bits, more than length 3 allows. A five-field line fails on field
    // count.
    assertTrue(Record.fromLine("chr1\t10\t11\tCG\t3\t8\t2").left.exists(_.isInstanceOf[Record.PatternParseError]))
    assertTrue(Record.fromLine("chr1\t10\tCG\t3\t5").left.exists(_.isInstanceOf[Record.FieldCountError]))
    assertTrue(Record.fromGFF("chr1\t.\tCG\t10\t11\t.\t.\t.\tL=3;n=2").left.exists(_.contains("Missing value(s): x")))
  }

  @Test def recordsInTakesTheRecordsOfARegion(): Unit = {
    val chr1 = Chromosome("chr1").get
    implicit val lift: Record => (Chromosome, Znn, Zpos) =
      r => (Chromosome(r.chr).get, Znn.unsafe(r.start), Zpos.unsafe(r.end))
    // A buffered iterator over the given records, read one record at a time through nextOpt.
    def source(rs: Record*) = new RegionalAggregation.AdvanceableBuffIter[Record] {
      private val it = rs.iterator
      var nextElem: Option[Record] = None
      def nextOpt(): Option[Record] = if (it.hasNext) Some(it.next()) else None
    }
    val rs = Seq(5, 15, 25, 35).map(p => Record("chr1", p, Pattern(2, 1), 1))
    val region = RegionalAggregation.Bed3Region.unsafe[Record](chr1, 10, 30)
    val (inside, rest) = RegionalAggregation.recordsIn(region)(source(rs: _*))
    assertEquals(Seq(15, 25), inside.map(_.pos))
    // The first record past the region stays buffered for the next region.
    assertEquals(Some(35), rest.flatMap(_.headOpt).map(_.pos))
    // A region holding no record leaves the records past it for the next region.
    val (none, later) = RegionalAggregation.recordsIn(RegionalAggregation.Bed3Region.unsafe[Record](chr1, 16, 20))(source(rs: _*))
    // Record 15 lies before 16 and is not returned. 25 is left as the head of the rest.
    assertEquals((Seq(), Some(25)), (none, later.flatMap(_.headOpt).map(_.pos)))
    assertThrows(classOf[IllegalStateException],
      () => RegionalAggregation.recordsIn(region)(source(rs(1), rs(0))))
  }

  @Test def patternBoundsAndBits(): Unit = {
    // 5 is binary 101, padded to the length: 0 at length 4 prints 0000.
    assertEquals("101", Pattern(3, 5).toString)
    assertEquals("0000", Pattern(4, 0).toString)
    // 4 needs three bits, and lengths 1 and 32 and a negative pattern are all refused.
    assertThrows(classOf[IllegalArgumentException], () => Pattern(2, 4))
    assertThrows(classOf[IllegalArgumentException], () => Pattern(1, 0))
    assertThrows(classOf[IllegalArgumentException], () => Pattern(32, 0))
    assertThrows(classOf[IllegalArgumentException], () => Pattern(3, -1))
  }

  @Test def chromosomesOrderByNumberThenXYMThenName(): Unit = {
    val names = Seq("chrUn_1", "chrM", "chr10", "chrY", "chr2", "chrX", "chr1_random", "chr1")
    assertEquals(Seq("chr1", "chr2", "chr10", "chrX", "chrY", "chrM", "chr1_random", "chrUn_1"),
      names.flatMap(Chromosome(_)).sorted.map(_.get))
    // A name without the chr prefix is not a Chromosome.
    assertEquals(None, Chromosome("1"))
    // For such names the raw strings are sorted as text, so 10 comes before 2. The false flag goes
    // with that.
    assertEquals((Seq("1", "10", "2"), false), torravex.ordByChrOrRaw(Seq("2", "10", "1")))
  }
}
