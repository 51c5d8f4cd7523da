/*
 * Checks that UnionSingleFiles in sites mode joins per-chromosome calls files in chromosome order,
 * chr2 before chr10 before chrX. With -X the joined files are deleted, but the epis file stays.
 */
package torravex.epiallele

import java.io.File
import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import torravex.Fixtures._

class UnionSingleFilesTest {

  @Test def joinsChromosomeFilesInChromosomeOrderAndCleansUp(@TempDir tmp: Path): Unit = {
    val dir = tmp.toFile
    Seq("chr10", "chr2", "chrX").foreach(c => write(new File(dir, c + callsFileSuffix), Seq(s"$c\t1", s"$c\t5")))
    write(new File(dir, "chr1" + episFileSuffix), Seq("chr1\tepi"))
    val out = new File(dir, "all.txt")
    UnionSingleFiles.main(Array("sites", "-I", dir.getPath, "-O", out.getPath, "-X"))
    assertEquals(List("chr2\t1", "chr2\t5", "chr10\t1", "chr10\t5", "chrX\t1", "chrX\t5"), lines(out))
    assertEquals(Set("all.txt", "chr1" + episFileSuffix), dir.list.toSet)
  }
}
