/*
 * Feeds epiallele rows (chr, start, end, context, strand, length, pattern, count) to AnalyzeEpihet
 * and checks one statistics row per site and length. The tests also check that a custom delimiter
 * gives the same output and that unsorted input is refused.
 */
package torravex.analysis

import java.io.File
import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import torravex.Fixtures._

class AnalyzeEpihetTest {

  private val rows = Seq(
    "chr1\t10\t11\tCG\t+\t2\t1\t3",
    "chr1\t10\t11\tCG\t+\t2\t3\t1",
    "chr1\t10\t11\tCG\t+\t3\t7\t2",
    "chr2\t5\t6\tCG\t-\t2\t0\t1")

  private def analyse(dir: File, sep: String): List[String] = {
    val in = write(new File(dir, "epis.txt"), rows.map(_.replace("\t", sep)))
    val out = new File(dir, "stats.txt")
    AnalyzeEpihet.main(Array("-I", in.getPath, "-O", out.getPath, "--hasStrandCol", "-D", sep))
    lines(out)
  }

  @Test def summarisesEachSiteAndLength(@TempDir tmp: Path): Unit = {
    assertEquals(List(
      "chr\tstart\tend\tcontext\tstrand\tlength\tentropy\therfindahl\ttotal_count\tnum_patterns\tcommon1\tcommon1_prob\tcommon2\tcommon2_prob",
      "chr1\t10\t11\tCG\t+\t2\t0.406\t0.625\t4\t2\t1\t0.750\t3\t0.250",
      "chr1\t10\t11\tCG\t+\t3\t0.000\t1.000\t2\t1\t7\t1.000\tNA\tNA",
      "chr2\t5\t6\tCG\t-\t2\t0.000\t1.000\t1\t1\t0\t1.000\tNA\tNA"), analyse(tmp.toFile, "\t"))
  }

  @Test def splitsTabularFieldsOnTheDelimiter(@TempDir tmp: Path): Unit = {
    val dir = tmp.toFile
    // Both runs write to the same files; each result is read before the next run overwrites them.
    assertEquals(analyse(dir, "\t"), analyse(dir, "|"))
  }

  @Test def refusesUnsortedSites(@TempDir tmp: Path): Unit = {
    // These rows carry no strand column and no --hasStrandCol is given. chr2 comes before chr1.
    val in = write(new File(tmp.toFile, "epis.txt"), Seq("chr2\t5\t6\tCG\t2\t1\t3", "chr1\t10\t11\tCG\t2\t1\t3"))
    val e = assertThrows(classOf[Exception],
      () => AnalyzeEpihet.main(Array("-I", in.getPath, "-O", new File(tmp.toFile, "s.txt").getPath)))
    assertTrue(e.getMessage.contains("out order"), e.getMessage)
  }
}
