package torravex.formats

/**
 * Helpers for parsing input lines
 */
object Preamble {

  /**
   * All we need from a GFF line for filtering purposes are CpG coordinates.
   *
   * @param l The line to parse
   * @return A {@code BedLike} instance with coordinates parsed from the given line (1-based start)
   */
  def bedFromGFF(l: String): Either[String, BedLike] = {
    val fields = l.split("\t")
    // A GFF line must have exactly nine tab-separated fields. split drops trailing empty strings,
    // so an empty last column lowers the count.
    if (fields.length != 9) {
      Left(s"Unexpected field count: ${fields.length}")
    } else {
      try {
        Right(new BedLike {
          def chr = fields(0)
          // Start and end are taken as given in the GFF line.
          def start = fields(3).toInt
          def end = fields(4).toInt
        })
      } catch {
        case _: NumberFormatException => Left("Could not parse coordinates from GFF line: " + l)
      }
    }
  }

}
