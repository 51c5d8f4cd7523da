/*
 * Tests the per-read steps. The callers turn the bases at each site into MethCall, SnpCall,
 * Unaligned or PoorQual. parseReadCalls gives a read's PDR status and per-site counts. The
 * Epiallele emitters build (length, pattern) pairs with the first site in bit 0.
 */
package torravex.epiallele

import scala.jdk.CollectionConverters._

import htsjdk.samtools.{SAMFileHeader, SAMSequenceDictionary, SAMSequenceRecord}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import torravex.Fixtures.{Read, samRecord}
import torravex.epiallele.Epiallele.{EmitAllMultiple, EmitJustHead}

class CallingTest {

  private val header = new SAMFileHeader()
  header.setSequenceDictionary(new SAMSequenceDictionary(List(new SAMSequenceRecord("chr1", 100)).asJava))

  /**
   * The read starts at 0, so each site is an index into bases. Every site takes the read's strand.
   */
  private def calls(caller: Caller, bases: String, rev: Boolean, sites: Int*): List[Call] =
    caller.call(samRecord(header, Read("chr1", 0, bases.length, rev), bases), sites.map(SimpleSite(_, rev)).toList)
      .map(_._2)

  private val M = MethCall(true)
  private val U = MethCall(false)

  @Test def cpgCallerReadsTheCytosineOfEachStrand(): Unit = {
    val cpg = new CpGCallerDirectional(20)
    // At 1, CG is M. At 4, TG is U. At 7, CA is a SnpCall. Site 8 is the last base, so its partner
    // lies outside the read.
    assertEquals(List(M, U, SnpCall, Unaligned), calls(cpg, "ACGTTGACA", rev = false, 1, 4, 7, 8))
    // On reverse reads the G is read with the C before it. At 2, CG is M. At 5, an A after C is U.
    // At 3, a T is a SnpCall.
    assertEquals(List(M, U, SnpCall), calls(cpg, "ACGTCAT", rev = true, 2, 5, 3))
    val lowQual = samRecord(header, Read("chr1", 0, 4, rev = false), "ACGT")
    // The low score ('#', Phred 2) sits on the G at 2, not on the C at 1, yet the call is
    // PoorQual.
    lowQual.setBaseQualityString("II#I")
    assertEquals(List(PoorQual), cpg.call(lowQual, List(SimpleSite(1, rev = false))).map(_._2))
  }

  @Test def cytosineCallerReadsOneBase(): Unit = {
    val c = new CytosineCaller(20)
    assertEquals(List(M, U, SnpCall), calls(c, "CTA", rev = false, 0, 1, 2))
    assertEquals(List(M, U, SnpCall), calls(c, "GAT", rev = true, 0, 1, 2))
  }

  @Test def pdrStatusOfARead(): Unit = {
    // Site i gets the i-th call, with a minimum of 3 calls.
    def pdr(cs: Call*) = parseReadCalls(cs.toList.zipWithIndex.map { case (c, i) => SimpleSite(i, rev = false) -> c }, 3, 0)
    assertEquals(Some(PdrM), pdr(M, M, M)._2)
    assertEquals(Some(PdrU), pdr(U, U, U, U)._2)
    assertEquals(Some(PdrD), pdr(M, U, PoorQual, U)._2)
    // PoorQual leaves two usable calls, fewer than 3. In the mixed read, the three usable calls
    // suffice for PdrD.
    assertEquals(None, pdr(M, M, PoorQual)._2)
    val (counts, withSnp) = pdr(M, M, M, SnpCall)
    assertEquals(None, withSnp)
    assertEquals(List((1, 1, 0), (1, 1, 0), (1, 1, 0), (0, 0, 1)), counts.map(_._2))
  }

  @Test def epiallelesFromEverySiteOrFromTheHead(): Unit = {
    // From site 0, M,U,M = 1+0+4 = 5 at length 3. From site 1, U,M = 2. The last site alone is
    // shorter than 2 and yields nothing.
    assertEquals(Seq(Some((3, 5)), Some((2, 2))), EmitAllMultiple(2).apply(Seq(M, U, M)))
    // Any span holding the SnpCall gives None. Only M,M from site 2 gives (2,3).
    assertEquals(Seq(None, None, Some((2, 3))), EmitAllMultiple(2).apply(Seq(M, SnpCall, M, M)))
    assertEquals(Seq.empty, EmitAllMultiple(3).apply(Seq(M, U)))
    assertThrows(classOf[IllegalArgumentException], () => EmitAllMultiple(1))
    val sites = Seq(SimpleSite(4, rev = false), SimpleSite(9, rev = false), SimpleSite(12, rev = false))
    // Only the first site emits: U,M,M = 0+2+4 = 6. A PoorQual anywhere gives None.
    assertEquals(Seq(sites.head -> Some((3, 6))), EmitJustHead.emit(sites.zip(Seq(U, M, M))))
    assertEquals(Seq(sites.head -> None), EmitJustHead.emit(sites.zip(Seq(U, PoorQual, M))))
  }
}
