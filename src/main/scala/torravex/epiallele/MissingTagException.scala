package torravex.epiallele

import htsjdk.samtools.SAMRecord

/** Extend `Exception` to alert caller when a [[htsjdk.samtools.SAMRecord]] is missing important tag. */
class MissingTagException(r: SAMRecord) extends Exception(RichSamRecord.fullRepr(r))
