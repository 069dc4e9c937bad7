// Stand-in for org.jivesoftware.smack.log.SmackLogger, a logging hook of a Smack build that no
// served Smack release has (smack 3.2.1 and 4.x have no org.jivesoftware.smack.log package).
package org.jivesoftware.smack.log;

/**
 * A logger that Smack writes its log through.
 */
public interface SmackLogger
{
}
