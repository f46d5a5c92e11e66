package JaldaTix;

import java.util.regex.Pattern;

/**
 * Matches a name against a pattern where '*' stands for any run of characters and '?' for one
 * character, ignoring case.
 */
public class NameMatcher {
  public static boolean matches(String name, String pattern) {
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
      if (part.equals("*")) {
        regex.append(".*");
      } else if (part.equals("?")) {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(part));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
  }
}
