package torravex.formats

/**
 * GFF record interface requires specific key-value separator for the attributes mapping field.
 *
 * @param intraKV The delimiter between a key and the corresponding value
 * @param interKV The delimiter between key-value pairs
 */
abstract class GffAttrSepSpec(intraKV: String, interKV: String) {

  // Splitting on interKV would otherwise cut a key from its value, for example intraKV "=;" with
  // interKV ";".
  if (intraKV.contains(interKV)) {
    throw new IllegalArgumentException(s"Between-pair delimiter ($interKV) is contained by within-pair delimiter ($intraKV)")
  }

}
