package torravex.tools

object Itertools {

  /**
   * Lets any Iterable be used where an Iterator is expected.
   */
  implicit def toIterator[A](it: Iterable[A]): Iterator[A] = it.iterator

  /** Reads an iterator as true when it has no more elements */
  implicit def isEmpty(it: Iterator[_]): Boolean = !it.hasNext
}
