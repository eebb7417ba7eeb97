/*
 * Defines the two CI outcomes, exported so importers can name them directly.
 */
package git

object StatusActor {
  enum CIStatus { case CISuccess, CIFailure }
  export CIStatus._
}
