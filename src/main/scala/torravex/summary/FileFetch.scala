/*
 * Lets a name-suffix string act as a Fetcher over a directory's entries.
 */
package torravex.summary

import scala.language.implicitConversions
import java.io.File

object FileFetch {
  trait Fetcher {
    def fetch: File => Iterable[File]
  }

  implicit class ExtensionFetcher(ext: String) extends Fetcher {
    def fetch: File => Iterable[File] = { f =>
      // Only immediate children are checked; matching is case-sensitive.
      f.listFiles.toSeq.filter(_.getName.endsWith(ext))
    }
  }
}
