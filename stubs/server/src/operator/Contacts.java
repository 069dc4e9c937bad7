// Stand-in for the operator's contact lists: an account's business-group lines (bgline.N) and its
// personal contacts (contact.N) in its data/accounts/NUMBER.properties, each
// "id;given name;family name;work number", served with the mailbox's message list.
package operator;

import java.util.Properties;

final class Contacts
{
  private Contacts()
  {
  }

  /** Appends ,"bgLines":[...],"contacts":[...] of {"id","givenName","familyName","workPhone"}. */
  static void append(Properties account, StringBuilder json)
  {
    list(account, "bgline.", "bgLines", json);
    list(account, "contact.", "contacts", json);
  }

  private static void list(Properties account, String prefix, String name, StringBuilder json)
  {
    json.append(",\"").append(name).append("\":[");
    for (int i = 1; account.getProperty(prefix + i) != null; i++)
    {
      String[] f = account.getProperty(prefix + i).split(";", -1);
      json.append(i > 1 ? "," : "").append("{\"id\":").append(Accounts.quote(f[0]))
          .append(",\"givenName\":").append(Accounts.quote(f[1]))
          .append(",\"familyName\":").append(Accounts.quote(f[2]))
          .append(",\"workPhone\":").append(Accounts.quote(f[3])).append("}");
    }
    json.append("]");
  }
}
