/*
 * Reads lines whose second tab-separated field is an integer coordinate and checks whether
 * consecutive coordinates strictly increase and whether any coordinate repeats.
 */
package torravex.tools

import java.io.File

object AssessOutput {

  type IndexedCoordDelta = (Int, Int, Int)

  def checkSortedAndUniqueSites(f: File) = {
    require(f.isFile, s"Not a file: ${f.getPath}") // TODO better exception
    // Keeps diffs below 1 with their indices, plus histogram entries seen more than once.
    val (diffs, siteCounts) = siteDiffsAndHistogram(f)
    (diffs.zipWithIndex.filter(_._1 < 1), siteCounts.filter(_._2 > 1))
  }

  def siteDiffsAndHistogram(f: File): (Seq[Int], Map[Int, Int]) = {
    require(f.isFile, s"Not a file: ${f.getPath}") // TODO better exception
    val source = scala.io.Source.fromFile(f)
    val coords = try source.getLines().toSeq.map(parseCoord) finally source.close()
    // Each adjacent pair adds its step and counts the first coordinate; for 5,5,7 this gives diffs
    // 0,2 and counts 5→2.
    coords.zip(coords.tail).foldLeft((Seq[Int](), Map[Int, Int]()))({ case ((diffs, counts), (c1, c2)) =>
      (diffs :+ (c2 - c1), counts + (c1 -> (counts.getOrElse(c1, 0) + 1))) })
  }

  /**
   * A line with no tab throws ArrayIndexOutOfBoundsException; a non-integer field throws
   * NumberFormatException.
   */
  def parseCoord(l: String) = l.split("\t")(1).toInt

  def getUnordered(f: File): Iterable[IndexedCoordDelta] = {
    val source = scala.io.Source.fromFile(f)
    try getUnordered(source.getLines().iterator.to(Iterable).map(parseCoord)) finally source.close()
  }

  // (index, coordinate, delta to next) for every step that does not strictly increase
  def getUnordered(coords: Iterable[Int]): Iterable[IndexedCoordDelta] =
    // For 3,5,5,4 this yields (1,5,0) and (2,5,-1).
    coords.zip(coords.tail).zipWithIndex.map({ case ((c1, c2), i) => (i, c1, c2 - c1) }).filter(_._3 < 1)

}
