/*
 * Exception for empty input, carrying a message or a file's path.
 */
package torravex

import java.io._

class EmptyInputError(msg: String) extends Exception(msg) {
  def this(f: File) = this(f.getPath)
}
