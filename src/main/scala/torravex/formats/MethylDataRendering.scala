package torravex.formats

import cats.instances.int._
import torravex.epiallele.SiteEnrichment.RichSiteData

/**
 * Helpers for rendering lines/elements from collections with data from methylation calling
 */
object MethylDataRendering {

  /**
   * Field order is significant: the GFF renderer pairs these values by position with fieldNames,
   * so the first two become M and N.
   */
  type MethylDataTuple = (Int, Int, Int, Int, Int, Int)

  /**
   * Help with conversion to sequence (e.g., of fields for rendering as text)
   */
  def methylTuple2Seq: MethylDataTuple => Seq[Int] = {
    case (m, c, s, allM, allU, disc) => Seq(m, c, s, allM, allU, disc)
  }

  /**
   * Capability to parse a pair of integers from a line of text and send result of rendering on data
   * that can be seen as a collection of integers
   */
  sealed trait MethylRender { this: RecordRendering.RecordRender[Int] =>

    type Data = MethylDataTuple

    def apply[S: RichSiteData](s: S, d: Data): String = render(s, d)

    /**
     * Parse the pair of values central to methylation calling from a line of text.
     */
    def readMethylPair: String => (Int, Int)

    final protected def data2Seq(d: Data): Seq[Int] = methylTuple2Seq(d)
  }

  /**
   * Write methylation calling result, parse values central to methylation calling, from/to row/tabular format.
   *
   * @param delimiter Text separating fields within a line
   */
  final case class MethylRenderRow(override val delimiter: String = "\t") extends MethylRender
      with RecordRendering.RenderTabular[Int] {
    // Field positions are counted from the end of the line.
    private[this] val methylIndexFromRight = 6
    /**
     * The methyl count sits sixth from the end and the total fifth from the end. With 9 fields,
     * these are indices 3 and 4. Fewer than 6 fields throws.
     */
    private[this] val totalIndexFromRight = 5

    def readMethylPair: String => (Int, Int) = l => {
      // String.split treats the delimiter as a regular expression, so a delimiter such as "|"
      // needs escaping.
      val fields = l.split(delimiter)
      (fields(fields.length - methylIndexFromRight).toInt, fields(fields.length - totalIndexFromRight).toInt)
    }
  }

  /**
   * Write methylation calling result, parse values central to methylation calling, from/to GFF format.
   *
   * Note that the parameters to this represent the separators between elements of key-value pairs (intra-pair)
   * and the separator between key-value pairs themselves (inter-pair).
   *
   * @param intraKV Text separating a key from a value within a single key-value pair
   * @param interKV Text separating one key-value pair from another
   */
  case class MethylRenderGFF(intraKV: String, interKV: String)
      extends MethylRender with RecordRendering.RenderGFF[Int] {

    /**
     * Names and values are paired by position, and zip stops at the shorter sequence.
     */
    protected def keyValues: Seq[Int] => Seq[(String, Int)] = MethylRenderGFF.fieldNames.zip(_)

    private[this] val parseValue: (String, Map[String, String], String, String, String) => Int =
      (k, kvs, keyname, attrsField, line) => {
        // A missing key throws. A non-integer value throws NumberFormatException.
        kvs.get(k).fold(throw new Exception(
          s"No $keyname key in attributes field ($attrsField) in line: $line"))(_.toInt)
      }

    def readMethylPair: String => (Int, Int) = l => {
      // The attributes are always the ninth tab-separated column, whatever intraKV and interKV
      // are.
      val attrsField = l.split("\t")(8)
      // A repeated key keeps its last value. A value containing intraKV splits into more than two
      // parts and is rejected.
      val kvs = attrsField.split(interKV).foldLeft(Map.empty[String, String]){ (m, kvText) =>
        val fields = kvText.split(intraKV)
        if (fields.length != 2) {
          throw new Exception(s"Could not parse GFF attributes ($attrsField) in line: $l")
        } else {
          m + (fields(0) -> fields(1))
        }
      }
      val m = parseValue(MethylRenderGFF.posMethCallsKey, kvs, "positive methyl calls", attrsField, l)
      val s = parseValue(MethylRenderGFF.allMethCallsKey, kvs, "total methyl calls", attrsField, l)
      (m, s)
    }
  }

  object MethylRenderGFF {

    val posMethCallsKey = "M"
    val allMethCallsKey = "N"

    /**
     * The nature of this way of rendering methylation calling result means that the names are prescribed.
     */
    val fieldNames: Seq[String] = Seq(
        posMethCallsKey, allMethCallsKey, "S", "A", "Z", "D")

    def apply(intraKV: String = defaultIntraKeyValueGFF, interKV: String = defaultInterKeyValueGFF): MethylRenderGFF = {
      new MethylRenderGFF(intraKV, interKV)
    }
  }

}
