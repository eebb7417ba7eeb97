/*
 * Wraps GitHub REST calls as Futures on the global execution context: send joins githubUrl and a
 * path, writes the named fields as one JSON object and adds a token header when GITHUB_TOKEN is
 * set; getPR, comment and mergePR build on it.
 */
package git

import GithubWebProtocol._
import upickle.default._

import scala.concurrent.{ExecutionContext, Future}

trait GithubWebAPI {
  given ExecutionContext = ExecutionContext.global

  val githubUrl : String

  /**
   * check = false returns non-2xx responses instead of throwing, which mergePR needs to read a
   * failure body; duplicate field names keep the last value.
   */
  def send(method : requests.Requester, path : String, body : (String, String)*) = Future {
    method(githubUrl + path, data = write(body.toMap), check = false,
      headers = sys.env.get("GITHUB_TOKEN") map { t => "Authorization" -> ("token " + t) })
  }

  def getPR(org : String, proj : String, pr : Int) =
    send(requests.get, s"/repos/$org/$proj/pulls/$pr") map { r => read[PR](r.text()) }

  def comment(org : String, proj : String, pr : Int, body : String) =
    send(requests.post, s"/repos/$org/$proj/issues/$pr/comments", "body" -> body)

  def mergePR(org : String, proj : String, pr : Int, sha : String) : Future[Either[MergePRFailure, MergePRSuccess]] =
    send(requests.put, s"/repos/$org/$proj/pulls/$pr/merge", "sha" -> sha) map { r =>
      // Only 200 is success; any other status, such as the stub's 405, is parsed as a failure
      // message.
      if (r.statusCode == 200) Right(read[MergePRSuccess](r.text())) else Left(read[MergePRFailure](r.text()))
    }
}
