package torravex.epiallele

object Epiallele {
  
  /**
   * Pair of (number of calls, bitmask of the positions whose call hasM).
   */
  private type EpiRec = (Int, Int)
  
  /** This exists to define multiple ways to handle batches of calls and return
    * possible epiallele calls in different ways for different uses.
    */
  trait EpiEmit[+O] {
    def emit[S <: SiteLike](calls: Seq[(S, Call)]): Seq[(S, O)]
  }
  
  /** Emit any and all epialleles of at least a minimum size that are found in the given stream
    * of [[Call]]s. This produces many redudant and overlapping calls for larger epialleles but
    * ensures that any epiallele of a given size within a stream of sites and calls will be seen.
    */
  case class EmitAllMultiple(minSize: Int) extends EpiEmit[Option[(Int,Int)]] {
    require(minSize > 1, s"Need at least 2 sites to constitute an epiallele; got $minSize")
    override def emit[S <: SiteLike](calls: Seq[(S, Call)]): Seq[(S, Option[EpiRec])] = {
      val (sites, cs) = calls.unzip
      // zip stops at the shorter side, so the last minSize-1 sites get no entry.
      sites.zip(apply(cs))
    }

    def apply(calls: Seq[Call]): Seq[Option[EpiRec]] = {
      if (calls.size < minSize) Seq.empty
      else {
        // tails ends with the empty suffix, so dropping minSize keeps only suffixes of at least
        // minSize calls, each running to the end; e.g. 5 calls with minSize 2 give suffixes of
        // length 5, 4, 3, 2.
        calls.tails.toSeq.dropRight(minSize).map { cs =>
          getEpi(cs.toList.zipWithIndex, 0, 0.0)
        }
      }
    }

    @scala.annotation.tailrec
    private[this] def getEpi(calls: List[(Call,Int)], numObs: Int, acc: Double): Option[EpiRec] = calls match {
      case Nil => Some(numObs -> acc.toInt)
      // Bit i is set when the call at offset i hasM; e.g. M, U, M gives (3, 5).
      case (m: MethCall, i) :: cs => if (!m.hasM) getEpi(cs, numObs+1, acc) else getEpi(cs, numObs+1, acc + math.pow(2, i))
      // A single non-MethCall anywhere in the suffix yields None.
      case (c, i) :: cs => None
    }
  }

  /** Emit a single call, keyed by the head (first) site, for the epiallele formed by all the calls provided. */
  object EmitJustHead extends EpiEmit[Option[(Int,Int)]] {
    /**
     * head throws on an empty calls sequence.
     */
    override def emit[S <: SiteLike](calls: Seq[(S, Call)]): Seq[(S, Option[EpiRec])] = Seq(calls.head._1 -> apply(calls.map(_._2)))
    def apply(calls: Seq[Call]): Option[EpiRec] = callBinaryEpiallele(calls.toList)
  }

  /** Makes binary epiallele calls from a list of calls, with the assumption that the first site in the list is the
    * first site of the putative epiallele.  Makes no calls if any of the calls are not [[MethCall]]s.
    */
  def callBinaryEpiallele(calls: List[Call]): Option[(Int, Int)] = {
    def calc(calls: List[Call], n: Int = 0, epiAcc: Double = 0): Option[(Int,Int)] = calls match {
      case Nil                         => Some(n -> epiAcc.toInt)
      case (m: MethCall) :: cs if !m.hasM => calc(cs, n+1, epiAcc)
      case (m: MethCall) :: cs         => calc(cs, n+1, epiAcc + math.pow(2, n))
      case (c: Call) :: cs             => None
    }
    calc(calls)
  }
}
