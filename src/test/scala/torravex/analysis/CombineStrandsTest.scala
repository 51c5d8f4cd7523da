/*
 * Tests CombineStrands and CombineSiteRecords. Minus-strand records move one base left onto their
 * plus partner, and the two are summed. Output goes beside the input with "merged" before the
 * extension. Truncated lines are returned as a Left, while out-of-order records throw.
 */
package torravex.analysis

import java.io.File
import java.nio.file.Path

import cats.data.NonEmptyList
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import torravex.Fixtures._

class CombineStrandsTest {

  @Test def mergesStrandsOfTabularCallsIntoInferredOutput(@TempDir tmp: Path): Unit = {
    val in = write(new File(tmp.toFile, "calls.txt"), Seq(
      "chr1\t10\t11\tCG\t+\t2\t2\t0\t1\t0\t1",
      "chr1\t11\t12\tCG\t-\t1\t1\t0\t0\t0\t1",
      "chr1\t20\t21\tCG\t+\t2\t2\t0\t1\t0\t1",
      "chr1\t31\t32\tCG\t-\t1\t1\t0\t0\t0\t1"))
    CombineStrands.main(Array("-I", in.getPath, "-F", "delim", "-T", "sites"))
    // 10+ (2 2 0 1 0 1) plus 11− (1 1 0 0 0 1) sum column by column to 3 3 0 1 0 2. The strand
    // column is dropped, and the lone 31− becomes 30.
    assertEquals(List(
      "chr1\t10\t11\tCG\t3\t3\t0\t1\t0\t2",
      "chr1\t20\t21\tCG\t2\t2\t0\t1\t0\t1",
      "chr1\t30\t31\tCG\t1\t1\t0\t0\t0\t1"), lines(new File(tmp.toFile, "calls.merged.txt")))
  }

  @Test def mergesGffEpiallelesOfBothStrandsPerLengthBesideTheInput(@TempDir tmp: Path): Unit = {
    val in = write(new File(tmp.toFile, "epis.gff"), Seq(
      "chr1\tx\tCG\t10\t11\t.\t+\t.\tL=2; x=1; n=4",
      "chr1\tx\tCG\t11\t12\t.\t-\t.\tL=3; x=5; n=2",
      "chr1\tx\tCG\t41\t42\t.\t-\t.\tL=2; x=3; n=1"))
    CombineStrands.main(Array("-I", in.getPath, "-F", "gff", "-T", "epialleles"))
    // Expected output drops the strand and puts the build's name and version, run together, in the
    // source column. The minus record at 41 moves to 40.
    assertEquals(List(
      "chr1\ttorravex0.1.0\tCG\t10\t11\t.\t.\t.\tL=2; x=1; n=6",
      "chr1\ttorravex0.1.0\tCG\t10\t11\t.\t.\t.\tL=3; x=5; n=2",
      "chr1\ttorravex0.1.0\tCG\t40\t41\t.\t.\t.\tL=2; x=3; n=1"), lines(new File(tmp.toFile, "epis.merged.gff")))
  }

  @Test def reportsTruncatedLinesAmongFaultyOnes(@TempDir tmp: Path): Unit = {
    val in = write(new File(tmp.toFile, "calls.txt"), Seq("chr1\t10\t11\tCG\t+\t2\t2\t0\t1\t0\t1", "chr1\t15"))
    // The well-formed first line merges, while the two-field line comes back as the only faulty
    // line.
    assertEquals(Left(NonEmptyList.of("chr1\t15")),
      CombineSiteRecords.MethylMergeDelimited(true)(in, new File(tmp.toFile, "m.txt")))
  }

  @Test def refusesRecordsOutOfOrder(@TempDir tmp: Path): Unit = {
    val in = write(new File(tmp.toFile, "calls.txt"), Seq(
      "chr2\t10\t11\tCG\t+\t2\t2\t0\t1\t0\t1",
      "chr1\t11\t12\tCG\t-\t1\t1\t0\t0\t0\t1"))
    // chr2 before chr1 throws instead of being reported in a Left.
    assertThrows(classOf[IllegalStateException],
      () => CombineSiteRecords.MethylMergeDelimited(true)(in, new File(tmp.toFile, "m.txt")))
  }
}
