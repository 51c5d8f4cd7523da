package torravex.generic

import collection.{Iterator, BufferedIterator}

/**
  * BuffIter is an Iterator[A] that additionally
  * supports the peeking operations of a BufferedIterator[A].
  *
  * *Note* that headOpt and peekOpt are provided,
  * paralleling the Iterator methods next and nextOption.
 */
trait BuffIter[A] extends BufferedIterator[A] {

  protected def nextOpt(): Option[A]

  /**
   * Holds at most one element already pulled from the source but not yet returned by next; None
   * means nothing is buffered.
   */
  protected var nextElem: Option[A]

  override def hasNext(): Boolean = 
    nextElem match {
      case Some(_) => true
      case None => {
        nextOpt() match {
          case None => false
          case some => {
            // The element is stored here because it has already been taken from the source, and
            // dropping it would lose it.
            nextElem = some
            true
          }
        }
      }
    }

  override def head: A = headOpt.get
  def headOpt: Option[A] = {
    nextElem match {
      case None => {
        nextOpt() match {
          case None => None
          case some => {
            nextElem = some
            some
          }
        }
      }
      case some => some
    }
  }

  // A buffered element is handed out before the underlying source is read again
  override def next(): A = nextElem match {
    case Some(elem) => {
      nextElem = None
      elem
    }
    // On an exhausted source, None.get throws NoSuchElementException.
    case None => nextOpt().get
  }

  def peek: A = head
  def peekOpt: Option[A] = headOpt 
  
}

object BuffIter {
  def apply[A](it: Iterator[A]): BuffIter[A] = new BuffIter[A] { 
    var nextElem: Option[A] = None
    
    def nextOpt(): Option[A] =  {
      try {
        Some(it.next)
      }
      catch {
        // Exhaustion becomes None; any other exception propagates.
        case _: NoSuchElementException => None
      }
    }
  }
  
  /**
    * Implicitly lift an Iterator[A] to BuffIter[A]
   */
  implicit def lift2Buff[A]: Iterator[A] => BuffIter[A] = apply
}
