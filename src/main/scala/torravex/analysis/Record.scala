package torravex.analysis

import cats._
import cats.syntax.eq._
import torravex.formats._
import torravex.formats.EpialleleDataRendering._

import scala.annotation.tailrec

/**
  * Site data representation at a single genomic position
  */
case class Record(chr: String, pos: Int, get: Pattern, count: Int) extends BedLike {

  def size = get.size

  /**
    * Get the start coordinate, the record's position.
    *
    * @return the record's position
    */
  override def start: Int = pos

  /**
    * Get the end coordinate, one past the record's position.
    *
    * @return the position after the record's position
    */
  override def end: Int = pos + 1

  def tally: Int = count

  def getGffPrefix(ctx: String): String =
    s"$chr\t.\t$ctx\t$start\t$end\t.\t.\t."

  def attrText: String = Record.attributes(this).map( kv => s"${kv._1}=${kv._2}").mkString(";")

  def toGffLine(ctx: String = "."): String = s"${getGffPrefix(ctx)}\t${attrText}"

}

object Record {

  sealed protected[analysis] abstract class ParseError(line: String, val get: Throwable) extends Exception(line, get)
  final protected[analysis] case class FieldCountError(line: String, override val get: Throwable) extends ParseError(line, get)
  final protected[analysis] case class PatternParseError(line: String, override val get: IllegalArgumentException) extends ParseError(line, get)
  final protected[analysis] case class NumberParseError(line: String, override val get: NumberFormatException) extends ParseError(line, get)

  implicit val eqRecord: Eq[Record] = new Eq[Record] {
    override def eqv(r1: Record, r2: Record): Boolean = (r1, r2) match {
      case (Record(chr1, pos1, patt1, n1), Record(chr2, pos2, patt2, n2)) =>
        pos1 == pos2 && n1 == n2 && patt1 === patt2 && chr1 == chr2
    }
  }

  def fromLine(l: String, sep: String = "\t"): Either[ParseError, Record] = {
    // sep is a regex, and String.split drops trailing empty fields, so a line ending in empty
    // columns has a lower count.
    val fields: Array[String] = l.split(sep)

    try {

      // The 7-column form has one extra column before the size; only chr, pos, size, meth and
      // count are read, in the same order, from either layout. Any other column count goes to
      // FieldCountError.
      val (chr, pos, size, meth, obs) = fields.length match {
        case 6 =>
          (fields(0), fields(1).toInt, fields(3).toInt, fields(4).toInt, fields(5).toInt)
        case 7 =>
          (fields(0), fields(1).toInt, fields(4).toInt, fields(5).toInt, fields(6).toInt)
        case badLen => throw new IllegalStateException(s"Unexpected field count for record line: $badLen")
      }

      Right(Record(chr, pos, Pattern(size, meth), obs))
    } catch {
      case afoobe: ArrayIndexOutOfBoundsException => Left(FieldCountError(l, afoobe))
      // NumberFormatException extends IllegalArgumentException, so this case must stay above the
      // next one, or number errors would be reported as PatternParseError.
      case nfe: NumberFormatException => Left(NumberParseError(l, nfe))
      case iae: IllegalArgumentException => Left(PatternParseError(l, iae))
      case ise: IllegalStateException => Left(FieldCountError(l, ise))
    }
  }

  def attributes(r: Record): Seq[(String, Int)] =
    // The order of the values must match fieldNames, because zip pairs them by position and drops
    // any extras.
    EpialleleRenderGFF.fieldNames
        .zip(Seq(r.get.length, r.get.get, r.count))

  private def convertAttrs(kvs: Map[String, String]): Either[String, (Int, Int, Int)] = {
    // Parse each expected key's value as an integer, collecting the keys that fail to parse
    @tailrec
    def go(ks: List[String], bad: List[String], acc: Seq[Int]): (List[String], Seq[Int]) = ks match {
      case Nil => (bad, acc)
      case k :: rest =>
        val parsedValue = try { Some(kvs(k).toInt) } catch { case _: NumberFormatException => None }
        parsedValue match {
          case Some(v) => go(rest, bad, acc :+ v)
          // Failed keys are prepended, so the message lists them in reverse.
          case None => go(rest, k :: bad, acc)
        }
    }
    go(EpialleleRenderGFF.fieldNames.toList, Nil, Seq()) match {
      // This assumes fieldNames has three entries; the values keep the fieldNames order.
      case (Nil, parsed) => Right((parsed(0), parsed(1), parsed(2)))
      case (fails, _) => Left(s"Could not parse integral value for key(s): ${fails.mkString(", ")}")
    }
  }

  /**
    * Given text like "foo=x;whiz=y;whizzle=z", pair each expected key (e.g. "foo") with its value and
    * parse those values as integers.
    *
    * @param attrText Raw text from the attributes field of a GFF line / record.
    * @param sep Character/text delimiting each key-value pair from the next
    * @return a {@code Right}-biased Either instance containing the integer values of the expected keys if
    *         parseable, else a {@code Left}-wrapped message explaining the error.
    */
  def parseAttrs(attrText: String, sep: String = ";"): Either[String, (Int, Int, Int)] = {

    // First, pair up the attribute's keys with their value (as text)
    var kvs: Option[Map[String, String]] = None
    try {
      // A pair without exactly one "=" (including "k=" with an empty value) fails the whole field.
      // If a key repeats, the last value wins, and unexpected keys are ignored.
      kvs = Some(attrText.split(sep).map(x => x.split("=").toList match {
          case (k :: v :: Nil) => k -> v
          case _ => throw new Exception(s"Could not convert attributes field to key-value pairs: ${attrText}")}).toMap)
    } catch {
      case e: Exception => return Left(s"Couldn't parse key-value pairs from attribute text string: ${attrText}")
    }

    // An absent key maps to "", so the check below reports it as missing before convertAttrs looks
    // it up.
    val res = EpialleleRenderGFF.fieldNames.map(k => k -> kvs.get.getOrElse(k, "")).toMap
    if (res.values.forall(_.nonEmpty))  // if we have all the values we want...
      convertAttrs(res)
    else
      Left(s"Missing value(s): ${res.filter(_._2.isEmpty).keySet.mkString(", ")}")
  }

  def fromGFF(l: String, attrSep: String = ";"): Either[String, Record] = {

    def fail(message: String): String =
      s"$message -- line: $l"

    // First, pull out the BED-like info, then parse the attributes column (column 9)
    Preamble.bedFromGFF(l) match {
      case Left(msg) => Left(s"BED3 parse failed -- $msg")
      case Right(loc) =>
        try {
          parseAttrs(l.split("\t")(8), attrSep) match {
            case Left(msg) => Left(fail(s"Attribute parse failure -- $msg"))
            case Right((len, x, obs)) =>
              // The Pattern constructor may throw IllegalArgumentException for bad values.
              try {
                Right(Record(loc.chr, loc.start, Pattern(len, x), obs))
              } catch {
                case iae: IllegalArgumentException =>
                  Left(fail(s"Record creation failed -- ${iae.getMessage})"))
              }
          }
        } catch {
          case aioob: ArrayIndexOutOfBoundsException =>
            Left(fail(s"Too few fields (${l.split("\t").length})"))
        }

    }
  }

}
