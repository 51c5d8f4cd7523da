/*
 * Tests that IndexSites writes one tab-separated line per context hit: sequence name, 0-based
 * position, strand and context. Lines are sorted by position with both strands mixed. The tests
 * also cover -S, --compress and Indexer's hit finder.
 */
package torravex

import java.io.File
import java.nio.file.Path

import cats.data.NonEmptyList
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import torravex.Fixtures._
import torravex.Strand._

class IndexSitesTest {

  @Test def writesSortedSitesOfEveryContextForChosenSequences(@TempDir tmp: Path): Unit = {
    val dir = tmp.toFile
    // In ACGTCATG, CG gives a plus hit at 1 and a minus hit at its G, 2. CA gives a plus hit at 4,
    // and TG at 6–7 is CA on the minus strand, reported at 7. The name stops at the space, and -S
    // leaves out chr2.
    val fasta = write(new File(dir, "ref.fa"), Seq(">chr1 first", "ACGTCATG", ">chr2", "CGCG"))
    val out = new File(dir, "sites.txt")
    IndexSites.main(Array("-C", "CA,CG", "-I", fasta.getPath, "-O", out.getPath, "-S", "chr1"))
    assertEquals(List("chr1\t1\t+\tCG", "chr1\t2\t-\tCG", "chr1\t4\t+\tCA", "chr1\t7\t-\tCA"),
      lines(out))
  }

  @Test def compressesWithBgzipAndTabix(@TempDir tmp: Path): Unit = {
    val dir = tmp.toFile
    val sites = indexSites(dir, writeFasta(dir))
    assertTrue(new File(sites.getPath + ".tbi").isFile)
    // The fixture's chr1 CpGs at 10, 20 and 30 come back as plus positions, with their minus
    // partners one higher.
    assertEquals((List(10, 20, 30), List(11, 21, 31)), analysis.SiteTools.parseSites(sites, "chr1"))
    // A second run finds sites.txt.gz from the first, so bgzip fails and the failure is reported.
    assertThrows(classOf[Exception], () => indexSites(dir, writeFasta(dir)))
  }

  @Test def sortsOverlappingHitsOfALowercaseSelfComplementaryContext(@TempDir tmp: Path): Unit = {
    val dir = tmp.toFile
    // ATAT is its own reverse complement, so each hit at 1 and 3 also shows as a minus hit at its
    // last base, 4 and 6. The context keeps its lowercase.
    val fasta = write(new File(dir, "ref.fa"), Seq(">chr1", "GATATATAG"))
    val out = new File(dir, "sites.txt")
    IndexSites.main(Array("-C", "atat", "-I", fasta.getPath, "-O", out.getPath))
    assertEquals(List("chr1\t1\t+\tatat", "chr1\t3\t+\tatat", "chr1\t4\t-\tatat", "chr1\t6\t-\tatat"), lines(out))
  }

  @Test def indexerFindsBothStrandsAndRejectsBadBases(): Unit = {
    val hits = Indexer.createHitFinder(NonEmptyList.of("CA"))("CATG")
    // CATG yields CA on plus at 0 and, from TG, CA on minus at 3, all in one group.
    assertEquals(List(List((0, Plus, "CA"), (3, Minus, "CA"))), hits.map(_.hits))
    assertThrows(classOf[IllegalArgumentException], () => Indexer.createHitFinder(NonEmptyList.of("CN")))
  }
}
