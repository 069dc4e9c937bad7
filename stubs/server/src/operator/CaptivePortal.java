// Stand-in for the operator's connectivity check (the captive portal check of CaptivePortalChecker):
// GET /generate_204 answers 204 with no body, as an open network does.
package operator;

final class CaptivePortal
{
  private CaptivePortal()
  {
  }

  static void register(OperatorServer s)
  {
    s.route("/generate_204", exchange -> OperatorServer.send(exchange, 204, "text/plain", new byte[0]));
  }
}
