// A stand-in for GitHub's REST API, over HTTP on localhost.
package stubs

import com.sun.net.httpserver.HttpServer
import git.GithubWebProtocol._
import upickle.default._

import java.net.InetSocketAddress

class GithubStub(path : String, var pr : PR) {
  var comments = List[Map[String, String]]()
  /**
   * Port 0 lets the OS pick a free port, which url reads back.
   */
  val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
  val url = "http://localhost:" + server.getAddress.getPort

  server.createContext("/", { ex =>
    // send always writes a JSON object, even {} for a GET, so every request body parses here.
    val body = read[Map[String, String]](ex.getRequestBody.readAllBytes)
    val (status, answer) = (ex.getRequestMethod, ex.getRequestURI.getPath) match {
      case ("GET", `path`) => (200, write(pr))
      // Comments go to the issues path, e.g. /repos/o/p/pulls/7 becomes
      // /repos/o/p/issues/7/comments.
      case ("POST", p) if p == path.replace("pulls", "issues") + "/comments" =>
        comments :+= body
        (201, write(body))
      // Merges only an open PR whose head sha matches; afterwards it is closed, so a repeat merge
      // gets 405.
      case ("PUT", p) if p == path + "/merge" && pr.state == "open" && body.get("sha") == Some(pr.head.sha) =>
        pr = pr.copy(state = "closed", merged = true)
        (200, write(MergePRSuccess(pr.head.sha)))
      case _ => (405, write(MergePRFailure("Pull Request is not mergeable")))
    }
    // Length 0 sends a chunked body of any size.
    ex.sendResponseHeaders(status, 0)
    ex.getResponseBody.write(answer.getBytes)
    ex.close()
  })
  server.start()
}
