/*
 * Runs the whole Analyze pipeline on the fixture BAM and CpG sites and checks calls, epialleles,
 * per-chromosome summaries, strand merges and epiallele statistics. Runs that must end the JVM
 * themselves run Analyze in a child process. Epiallele patterns put the first site in bit 0, so
 * M,M,U reads as 3.
 */
package torravex.epiallele

import java.io.File
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import scala.jdk.CollectionConverters._
import scala.util.Try

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import torravex.Fixtures._

class AnalyzeTest {

  /**
   * Writes BAM, FASTA and sites into dir. Calls and epialleles go under dir/out, which is returned
   * for the checks.
   */
  private def run(dir: File, rs: Seq[Read], extra: String*): File = {
    val out = new File(dir, "out")
    Analyze.main(Array(writeBam(dir, rs = rs).getPath, indexSites(dir, writeFasta(dir)).getPath,
      "-C", "CG", "-S", "tag", "--rrbsFill", "0", "--minCallsPdr", "3",
      "-O", new File(out, "calls.txt").getPath, "--outputEpialleles", new File(out, "epis.txt").getPath) ++ extra)
    out
  }

  @Test def callsSitesAndEpiallelesThenSummarisesMergesAndAnalyses(@TempDir tmp: Path): Unit = {
    val out = run(tmp.toFile, reads, "--mergedEpisFile", new File(tmp.toFile, "out/em.txt").getPath)
    // Columns 6 and 7 are methylated and total calls. At 30+, r0 (methylated 10 and 20 only) reads
    // U and r1 reads M, giving 1 of 2.
    assertEquals(List(
      "chr1\t10\t11\tCG\t+\t2\t2\t0\t1\t0\t1",
      "chr1\t11\t12\tCG\t-\t1\t1\t0\t0\t0\t1",
      "chr1\t20\t21\tCG\t+\t2\t2\t0\t1\t0\t1",
      "chr1\t21\t22\tCG\t-\t0\t1\t0\t0\t0\t1",
      "chr1\t30\t31\tCG\t+\t1\t2\t0\t1\t0\t1",
      "chr1\t31\t32\tCG\t-\t1\t1\t0\t0\t0\t1",
      "chr2\t6\t7\tCG\t+\t1\t1\t0\t0\t0\t0",
      "chr2\t7\t8\tCG\t-\t0\t1\t0\t0\t0\t0",
      "chr2\t16\t17\tCG\t+\t0\t1\t0\t0\t0\t0",
      "chr2\t17\t18\tCG\t-\t1\t1\t0\t0\t0\t0"), lines(new File(out, "calls.txt")))
    // From 10+, r0 gives M,M,U=3 and r1 M,M,M=7. From 20+, patterns 1 and 3 follow. r2 on the
    // minus sites 11,21,31 reads M,U,M=5. No epiallele starts at the last site of a chromosome.
    assertEquals(List(
      "chr1\t10\t11\tCG\t+\t3\t3\t1", "chr1\t10\t11\tCG\t+\t3\t7\t1", "chr1\t11\t12\tCG\t-\t3\t5\t1",
      "chr1\t20\t21\tCG\t+\t2\t1\t1", "chr1\t20\t21\tCG\t+\t2\t3\t1", "chr1\t21\t22\tCG\t-\t2\t2\t1",
      "chr2\t6\t7\tCG\t+\t2\t1\t1", "chr2\t7\t8\tCG\t-\t2\t2\t1"), lines(new File(out, "epis.txt")))
    // chr1 sums to 7 methylated of 9 calls, 0.77778. chr2 sums to 2 of 4.
    assertEquals(List("chromosome\tcontext\tmethyl\ttotal\tmethylRate",
      "chr1\tCG\t7\t9\t0.77778", "chr2\tCG\t2\t4\t0.50000"), lines(new File(out, "calls.summary.txt")))
    assertEquals("chr1\t10\t11\tCG\t3\t3\t0\t1\t0\t2", lines(new File(out, "calls.merged.txt")).head)
    // After merging, 11− lands on 10. The three patterns may come in any order, hence the set.
    assertEquals(Set("chr1\t10\t11\tCG\t3\t3\t1", "chr1\t10\t11\tCG\t3\t7\t1", "chr1\t10\t11\tCG\t3\t5\t1"),
      lines(new File(out, "em.txt")).take(3).toSet)
    // Length 3 at 10+ has patterns 3 and 7 once each: 1 bit over 3 is 0.333, Herfindahl 0.5.
    // Merged, the three patterns give log2 3 / 3 = 0.528 and 0.333.
    assertEquals("chr1\t10\t11\tCG\t+\t3\t0.333\t0.500\t2\t2\t3\t0.500\t7\t0.500",
      lines(new File(out, "epiallele_statistics.txt"))(1))
    assertEquals("chr1\t10\tCG\t3\t0.528\t0.333\t3\t3\t7\t0.333\t3\t0.333",
      lines(new File(out, "epiallele_statistics.merged.txt"))(1))
    // The per-chromosome file is no longer there once the run ends.
    assertFalse(new File(out, "chr1_calls.txt").exists)
    // The unions, merges and statistics close every file they read.
    val open = new File("/proc/self/fd").listFiles.toList.flatMap(f => Try(Files.readSymbolicLink(f.toPath).toString).toOption)
    assertEquals(Nil, open.filter(_.startsWith(tmp.toRealPath().toString)))
  }

  @Test def analysesStrandedAndMergedGffEpialleles(@TempDir tmp: Path): Unit = {
    val out = run(tmp.toFile, reads, "--outputAsGFF", "both")
    assertEquals("chr1\ttorravex0.1.0\tCG\t10\t11\t.\t+\t.\tL=3; x=3; n=1", lines(new File(out, "epis.txt")).head)
    val stats = lines(new File(out, "epiallele_statistics.txt"))
    assertEquals("chr1\t10\t11\tCG\t+\t3\t0.333\t0.500\t2\t2\t3\t0.500\t7\t0.500", stats(1))
    assertEquals("chr1\t10\tCG\t3\t0.528\t0.333\t3\t3\t7\t0.333\t3\t0.333",
      lines(new File(out, "epiallele_statistics.merged.txt"))(1))
    val epihet = new File(tmp.toFile, "epihet.txt")
    torravex.analysis.AnalyzeEpihet.main(Array("-I", new File(out, "epis.txt").getPath, "-O", epihet.getPath, "--gff"))
    // Reading the GFF epialleles back gives exactly the statistics that Analyze wrote.
    assertEquals(stats, lines(epihet))
  }

  @Test def oneEpiLeavesOutEpiallelesOfFewerCallsThanTheMinimum(@TempDir tmp: Path): Unit = {
    // Each added read covers one site only.
    val out = run(tmp.toFile, reads :+ Read("chr1", 25, 30, rev = false, Set(30)) :+ Read("chr2", 10, 20, rev = true), "--oneEpi")
    val epis = lines(new File(out, "epis.txt"))
    // Each read gives one epiallele, from its first covered site: r0 3, r1 7, r2 5, r4 1, r5 2.
    // The added reads cover one site each and give none.
    assertEquals(List("chr1\t10\t11\tCG\t+\t3\t3\t1", "chr1\t10\t11\tCG\t+\t3\t7\t1", "chr1\t11\t12\tCG\t-\t3\t5\t1",
      "chr2\t6\t7\tCG\t+\t2\t1\t1", "chr2\t7\t8\tCG\t-\t2\t2\t1"), epis)
    // One statistics row for each site and length.
    assertEquals(4, lines(new File(out, "epiallele_statistics.txt")).size - 1)
    // Rows are 10+ and 11− at length 3 and 6+ and 7− at length 2. Merging folds each minus site
    // into its plus site.
    assertEquals(2, lines(new File(out, "epiallele_statistics.merged.txt")).size - 1)
  }

  /** Runs Analyze in a child JVM, for runs that call System.exit or must end the JVM by themselves. */
  private def runChild(dir: File, extra: String*): Process = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // Uses the test's own classpath, so the child runs the same classes.
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), "torravex.epiallele.Analyze",
      writeBam(dir).getPath, indexSites(dir, writeFasta(dir)).getPath, "-C", "CG", "-S", "flag", "--rrbsFill", "0",
      "-O", new File(dir, "out/calls.txt").getPath) ++ extra
    new ProcessBuilder(cmd.asJava).inheritIO().start()
  }

  @Test def haltsAfterChunksForChosenChromosomesWithProcessLog(@TempDir tmp: Path): Unit = {
    val dir = tmp.toFile
    val out = new File(dir, "out")
    // --through calls System.exit.
    assertEquals(0, runChild(dir, "--procChrs", "chr2", "--cores", "2", "--through", "chunks",
      "--processLogfile", new File(dir, "p.log").getPath).waitFor())
    // Only chr2 is processed, and only its chunk file is left.
    assertEquals(List("chr2_calls.txt"), out.list.toList)
    assertEquals("chr2\t6\t7\tCG\t+\t1\t1\t0\t0\t0\t0", lines(new File(out, "chr2_calls.txt")).head)
    val log = lines(new File(dir, "p.log"))
    assertEquals("chr\treads\tseconds\tfailed", log.head)
    // chr2 holds two reads, r4 and r5. The seconds field may be any whole number.
    assertTrue(log(1).matches("chr2\t2\t\\d+\t0"), log.toString)
  }

  @Test def endsWithAnErrorWhenTheWaitRunsOut(@TempDir tmp: Path): Unit = {
    val child = runChild(tmp.toFile, "-W", "0")
    try {
      assertTrue(child.waitFor(60, TimeUnit.SECONDS), "the JVM did not exit")
      assertEquals(1, child.exitValue)
    } finally child.destroyForcibly()
  }
}
