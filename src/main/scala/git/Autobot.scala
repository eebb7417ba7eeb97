/*
 * Merges an open pull request once CI passes: it reads the PR's head branch and commit, polls CI
 * for that commit with reruns, merges that exact commit, then posts a comment. A failure in any
 * step fails the returned Future, and later steps don't run.
 */
package git

import GithubWebProtocol._

import scala.concurrent.Future

trait Autobot extends GithubWebAPI {
  import StatusActor._

  def autoMerge(org : String, proj : String, pr : Int, poll : (String => Future[CIStatus])) : Future[(String,String,Either[MergePRFailure, MergePRSuccess])] = {

    // Turns CIFailure into a failed Future so the recoverWith chain below sees it; any other
    // status passes through unchanged.
    def pollForFailures(sha : String) =
      poll(sha) flatMap {
        case CIFailure =>
          Future.failed(new Exception("CI failed"))
        case x => Future(x)
      }

    // On any failure, asks CI for a new run and polls again, up to five times
    def retryPoll(sha : String) = {

      def retry : Future[CIStatus] = {
        comment(org, proj, pr, "retest this please") flatMap { issue =>
          Future {
            // Blocks a pool thread for 30 seconds after requesting the rerun, before polling
            // again.
            Thread.sleep(30 * 1000)
          } flatMap { _ =>
            pollForFailures(sha)
          }
        }
      }

      pollForFailures(sha) recoverWith {
        case _ => retry
      } recoverWith {
        case _ => retry
      } recoverWith {
        case _ => retry
      } recoverWith {
        case _ => retry
      } recoverWith {
        case _ => retry
      }
    }

    for {
      (branchName, sha) <- getPR(org, proj, pr) flatMap { prInfo =>
        prInfo match {
          // Only an open PR with a non-null head yields its branch ref and sha.
          case PR("open",_,head,_) if head != null =>
            Future((head.ref, head.sha))
          case x =>
            Future.failed(new Exception("pr not open: status=" + x.state))
        }
      }

      allGood <- retryPoll(sha) flatMap {
        case CISuccess =>
          Future(true)
        // Any final status other than CISuccess fails here, so mergePR is never called.
        case status =>
          Future.failed(new Exception("polling for CI status failed: " + status))
      }

      // The Either is yielded as is, so a MergePRFailure still leads to the comment being posted.
      mergeResult <- mergePR(org, proj, pr, sha)

      _ <- comment(org, proj, pr, "![skynet](http://i.giphy.com/y3e2P2Sdf8RUc.gif)")

    } yield (branchName, sha, mergeResult)
  }
}
