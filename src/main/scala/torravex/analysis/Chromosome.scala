package torravex.analysis

import java.io.File

import cats.{Eq, Order, Show}
import cats.instances.string._
import cats.syntax.eq._
import torravex.epiallele.callsFileSuffix

/** Allow user to refer to a particular chromosome while ensuring that it's formatted properly. */
case class Chromosome private (get: String) {
	/** Get the numeric chromosome ID if possible, or the chromosome text if not. */
	def getNum: Either[String, Int] = {
		// The longest chromosome name is chr22, so two characters after "chr".
		if (get.length > 5) {
			// Longer names such as "chr1_random" are never treated as numeric, even when digits
			// follow "chr".
			return Left(get)
		}
		// "chr7" yields "7" and "chr22" yields "22". A bare "chr" yields "", which fails to parse
		// below.
		val numText = get.slice(3, if (get.length == 4) { 4 } else { 5 })
		try {
			Right(numText.toInt)
		} catch {
			// X, Y, M, an empty suffix or any other non-integer text returns the whole name.
			case _: NumberFormatException => Left(get)
		}
	}
}

object Chromosome {
	/** Build new chromosome by ensuring that given name starts with "chr". */
	def apply(name: String): Option[Chromosome] =
		if (name.startsWith("chr")) { Some(new Chromosome(name)) } else { None }
	/**
	  * Establish notion of equality for chromsomes, grounding it to be
	  * equivalent to equality of the chromosome text name.
	  */
	implicit val eqChr: Eq[Chromosome] = new Eq[Chromosome] {
		def eqv(c1: Chromosome, c2: Chromosome): Boolean = c1.get == c2.get
	}
	/**  Allow ordering of chromosomes, allowing sorting of collections of them. */
	implicit val ordChr: Ordering[Chromosome] = new Ordering[Chromosome] {
		/**
		  * Attempt numerical comparison first, then case to handle X, Y, and M,
		  * and fall back on the lexicographic ordering of the non-numerical "names."
		  */
		def compare(c1: Chromosome, c2: Chromosome): Int = {
			// Short-circuit the entire process when the names are identical.
			if (c1.get === c2.get) {
				0
			} else {
				(c1.getNum, c2.getNum) match {
					// Overall order: numbered chromosomes ascending, then chrX, chrY, chrM, then
					// any other names lexicographically.
					case (Right(_), Left(_)) => -1	// Any number goes before X,Y,M,or nonsense.
					case (Left(_), Right(_)) => 1	// X,Y,M, or nonsense always goes after any number.
					// Both numbers come from at most two characters, so the difference cannot
					// overflow.
					case (Right(x1), Right(x2)) => x1 - x2	// Subtraction to get negative/zero/positive.
					case (Left(s1), Left(s2)) =>
						val nonNum = List("chrX", "chrY", "chrM")
						// List position sets the order X < Y < M. For chrX against chrM, 0 - 2 =
						// -2.
						val i1 = nonNum.indexOf(s1)
						val i2 = nonNum.indexOf(s2)
						if (i1 == -1 && i2 == -1) {
							// Both are weird cases; fall back on lexicographic ordering of the names.
							implicitly[Order[String]].compare(c1.get, c2.get)
						} else if (i2 == -1) {
							// Represent known, nonnumeric preference for known before unknown.
							-1
						} else if (i1 == -1) {
							// Exact opposite of what we just did a moment ago.
							1
						} else {
							// Both are X,Y, or M. Subtraction to get negative/zero/positive.
							i1 - i2
						}
				}
			}
		}
	}
	/**
	 * Derived from ordChr so that cats and standard-library sorting agree.
	 */
	implicit val orderChromosome: Order[Chromosome] = Order.fromOrdering[Chromosome]
	implicit val showChr: Show[Chromosome] = new Show[Chromosome] {
		def show(chr: Chromosome): String = chr.get
	}

	/** Attempt to validate new chromosome according to given file's name. */
	val fromCallsFile: File => Option[Chromosome] = f => fromCallsFilename(f.getName)

	/**
	  * Attempt to validate new chromosome according to given filename.
	  *
	  * The calls file suffix is stripped, and what remains must be a valid
	  * chromosome name.
	  */
	implicit val fromCallsFilename: String => Option[Chromosome] = fn => Chromosome(fn stripSuffix callsFileSuffix)
}
