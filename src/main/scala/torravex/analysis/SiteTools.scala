package torravex.analysis

import java.io.File

import htsjdk.tribble.readers.TabixReader

object SiteTools {

  /** Split collection of genomic points into those on '+' strand and those on '-' strand */
  def parseSites(f: File, query: String): (List[Int], List[Int]) = {
    require(f.isFile, s"Not a file: ${f.getPath}")
    val reader = new TabixReader(f.getPath)
    val it = reader.query(query)

    def go(fwd: List[Int], rev: List[Int]): (List[Int], List[Int]) =
      // Once the query is exhausted, next yields null. Prepending builds the lists backwards, so
      // reversing restores file order.
      Option(it.next) match {
        case None =>
          (fwd.reverse, rev.reverse);
        case Some(l) =>
          // Column two holds the coordinate and column three the strand. Any other strand symbol
          // aborts.
          val fields = l.split("\t"); val coord = fields(1).toInt
          fields(2) match {
            case "+" => go(coord :: fwd, rev)
            case "-" => go(fwd, coord :: rev)
            case _ => throw new Exception(s"Couldn't parse/bin line: $l")
          }
      }

      // The reader is closed also when a line fails to parse.
      try go(List(), List()) finally reader.close
  }

}
