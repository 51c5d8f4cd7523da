package epiinfo

/** Name and version of this build, as the pom gives them (artifactId and version). */
object BuildInfo {
  val name: String = "torravex"
  val version: String = "0.1.0"
}
