/*
 * Case classes for pull request and merge JSON, each deriving a upickle ReadWriter shared by API
 * and stub.
 */
package git

import upickle.default._

object GithubWebProtocol {
  case class Ref(ref : String, sha : String) derives ReadWriter
  case class PR(state : String, number : Int, head : Ref, merged : Boolean) derives ReadWriter
  case class MergePRSuccess(sha : String) derives ReadWriter
  case class MergePRFailure(message : String) derives ReadWriter
}
