/*
 * Checks, against a local GitHub stub, that autoMerge ends with the head ref, sha and a successful
 * merge, leaving two comments.
 */
package git

import GithubWebProtocol._
import StatusActor._
import stubs.GithubStub

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

class AutobotTest {
  def testRetestsFailedCIThenMergesThatSha() : Unit = {
    val github = new GithubStub("/repos/o/p/pulls/7", PR("open", 7, Ref("fix", "a1"), false))
    // Each poll takes the next value, so the first check fails and the second succeeds; a third
    // would throw.
    val polls = Iterator(CIFailure, CISuccess)
    val merge = new Autobot { val githubUrl = github.url }.autoMerge("o", "p", 7, _ => Future.successful(polls.next()))
    assert(Await.result(merge, 1.minute) == ("fix", "a1", Right(MergePRSuccess("a1"))))
    assert(github.pr.merged && github.comments.size == 2)
  }
}
