package com.zennotec.cp.sys.utils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * HTML-Utility class. Substitutes character entities (see
 * http://www.w3.org/TR/REC-html40/sgml/entities.html) and returns string with
 * all characters represented by the character entities.
 * 
 * Supported are the named entities registered in the static initializer
 * (quot, amp, lt, gt, lsquo, rsquo, ldquo, rdquo, the ISO 8859-1 entities
 * nbsp ... yuml, ndash, mdash and euro) and numeric character references,
 * decimal (&amp;#8482;) or hexadecimal (&amp;#x2122;).
 */

public class HTMLUtils
{

  /**
   * Parser state is shared by all callers; parse is synchronized so only one parse uses str and
   * index at a time, and other public methods that read them (readCh, substituteIsochars) are not
   * guarded.
   */
  static String str;
  static int index;

  /**
   * Returns string from input string replacing all html character entities,
   * such as &amp;lt; with corresponding character (&amp;lt; -> &lt;). This is the main entry.
   *
   * @param this_str
   *         input string with entities
   * @throws IOException
   * @return the result with characters
   */
  public static synchronized String parse(final String this_str)
    throws IOException
  {
    // The finally block clears str on every exit, including exceptions, so a later readCh outside
    // parse fails on null instead of reading stale input.
    try
    {
      str = this_str;
      index = 0;

      final StringBuffer result = new StringBuffer();
      final CharBuffer substituted = new CharBuffer();

      // Each pass consumes one char; substituteIsochars may consume several, and the loop ends
      // only when readCh reports charEOF.
      while (true)
      {
        char ch = readCh();

        if (ch == charEOF)
        {
          return result.toString();
        }

        if (ch == charAmp)
        {
          substituted.resetStrBuffer();
          // On failure the '&' is kept and any char the entity scan already consumed (for example
          // the space in "& b") is written after it, so no input char is lost.
          if (substituteIsochars(substituted))
          {
            result.append(substituted.toString());
          }
          else
          {
            result.append(ch);
            if (substituted.length() > 0)
              result.append(substituted.toString());
          }
        }
        else
        {
          result.append(ch);
        }
      }
    }
    finally
    {
      str = null;
    }
  }

  // ---------------------------------------------

  static public boolean isDigit(final char c)
  {
    return (c >= '0' && c <= '9');
  }

  // ---------------------------------------------

  static public boolean isLetter(final char c)
  {
    return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
  }

  // --------------------------------------------------------------------
  // Private
  // --------------------------------------------------------------------

  private static Hashtable isochar = new Hashtable();

  /**
   * 65535 is used as the end-of-input marker, so a literal U+FFFF in the input also ends parsing
   * at that point.
   */
  final static char charEOF = (char) 65535;
  final static char charAmp = '&';

  static
  {
    addISOchar("quot", 34);
    addISOchar("amp", 38);
    addISOchar("lt", 60);
    addISOchar("gt", 62);

    // Curly quotes map to the plain ASCII quote chars 39 and 34, not to their own code points.
    addISOchar("lsquo", 39);
    addISOchar("rsquo", 39);

    addISOchar("ldquo", 34);
    addISOchar("rdquo", 34);

    // ISO 8859-1 (Latin-1) characters
    addISOchar("nbsp", 160);
    addISOchar("iexcl", 161);
    addISOchar("cent", 162);
    addISOchar("pound", 163);
    addISOchar("curren", 164);
    addISOchar("yen", 165);
    addISOchar("brvbar", 166);
    addISOchar("sect", 167);
    addISOchar("uml", 168);
    addISOchar("copy", 169);
    addISOchar("ordf", 170);
    addISOchar("laquo", 171);
    addISOchar("not", 172);
    addISOchar("shy", 173);
    addISOchar("reg", 174);
    addISOchar("macr", 175);

    addISOchar("deg", 176);

    addISOchar("plusmn", 177);
    addISOchar("sup2", 178);

    addISOchar("sup3", 179);

    addISOchar("acute", 180);
    addISOchar("micro", 181);
    addISOchar("para", 182);
    addISOchar("middot", 183);

    addISOchar("cedil", 184);
    addISOchar("sup1", 185);
    addISOchar("ordm", 186);
    addISOchar("raquo", 187);
    addISOchar("frac14", 188);

    addISOchar("frac12", 189);
    addISOchar("frac34", 190);
    addISOchar("iquest", 191);
    addISOchar("Agrave", 192);
    addISOchar("Aacute", 193);
    addISOchar("Acirc", 194);

    addISOchar("Atilde", 195);
    addISOchar("Auml", 196);
    addISOchar("Aring", 197);
    addISOchar("AElig", 198);
    addISOchar("Ccedil", 199);
    addISOchar("Egrave", 200);
    addISOchar("Eacute", 201);
    addISOchar("Ecirc", 202);
    addISOchar("Euml", 203);
    addISOchar("Igrave", 204);
    addISOchar("Iacute", 205);
    addISOchar("Icirc", 206);
    addISOchar("Iuml", 207);

    addISOchar("ETH", 208);
    addISOchar("Ntilde", 209);
    addISOchar("Ograve", 210);
    addISOchar("Oacute", 211);
    addISOchar("Ocirc", 212);
    addISOchar("Otilde", 213);
    addISOchar("Ouml", 214);
    addISOchar("times", 215);
    addISOchar("Oslash", 216);
    addISOchar("Ugrave", 217);
    addISOchar("Uacute", 218);
    addISOchar("Ucirc", 219);
    addISOchar("Uuml", 220);
    addISOchar("Yacute", 221);
    addISOchar("THORN", 222);
    addISOchar("szlig", 223);
    addISOchar("agrave", 224);
    addISOchar("aacute", 225);
    addISOchar("acirc", 226);
    addISOchar("atilde", 227);
    addISOchar("auml", 228);
    addISOchar("aring", 229);
    addISOchar("aelig", 230);
    addISOchar("ccedil", 231);
    addISOchar("egrave", 232);
    addISOchar("eacute", 233);
    addISOchar("ecirc", 234);
    addISOchar("euml", 235);
    addISOchar("igrave", 236);
    addISOchar("iacute", 237);
    addISOchar("icirc", 238);
    addISOchar("iuml", 239);
    addISOchar("eth", 240);
    addISOchar("ntilde", 241);
    addISOchar("ograve", 242);
    addISOchar("oacute", 243);
    addISOchar("ocirc", 244);
    addISOchar("otilde", 245);
    addISOchar("ouml", 246);
    addISOchar("divide", 247);
    addISOchar("oslash", 248);
    addISOchar("ugrave", 249);
    addISOchar("uacute", 250);
    addISOchar("ucirc", 251);
    addISOchar("uuml", 252);
    addISOchar("yacute", 253);
    addISOchar("thorn", 254);
    addISOchar("yuml", 255);
    addISOchar("ndash", 8211);
    addISOchar("mdash", 8212);

    addISOchar("euro", 0x20AC);

  }

  // -------------------------------------------------

  public static void addISOchar(final String name,
                                final int unicode_no)
  {
    // A later call with the same name replaces the earlier mapping, so callers can override or add
    // entities at runtime.
    isochar.put(name, new Integer(unicode_no));
  }

  // --------------------------------------------------------------------

  public static Integer getISOChar(final String name)
  {
    return (Integer) (isochar.get(name));
  }

  // --------------------------------------------------------------------

  public static char readCh()
  {
    char ch;

    if (index < str.length())
      ch = str.charAt(index);
    else
      ch = charEOF;

    // index advances even past the end, so repeated reads at the end keep returning charEOF.
    index++;

    return ch;
  }

  // --------------------------------------------------------------------

  public static boolean substituteIsochars(final CharBuffer result)
    throws IOException
  {
    final CharBuffer isoString = new CharBuffer();
    char ch;

    // Reads the entity name after '&' until a terminator; the terminator is appended so do_subst
    // can tell a ';' end from other ends.
    while (true)
    {
      ch = readCh();

      switch (ch)
      {
        case '#':
          isoString.addString(ch);
          break;

        case ';':
        case charAmp:
          if (isoString.length() == 0)
          {
            // nothing to substitute: keep the terminating char
            result.addString(ch);
            // "&;" or "&&" give back false with the terminator in result, so parse writes "&"
            // followed by it.
            return false;
          }

          // add char which terminated entity name to iso-string
          isoString.addString(ch);

          do_subst(isoString, result);
          return true;

        case ' ':
        case '\n':
        case '\t':
        case '<':
          if (isoString.length() == 0)
          {
            result.addString(ch);
            return false;
          }

          isoString.addString(ch);
          do_subst(isoString, result);
          result.addString(ch);
          return true;

          // default: add char to isoString
        default:
          // End of input: entity name is not terminated, nothing is substituted.
          if (ch == charEOF)
          {
            result.addString(isoString);
            return false;
          }

          // "nbsp" followed by any further character is substituted at once
          if (isoString.length() == 4 &&
              ch != ';' &&
              isoString.equals("nbsp", false)
            )
          {
            result.addString((char) 160);
            result.addString(ch);
            return true;
          }

          if (isLetter(ch) || isDigit(ch))
          {
            isoString.addString(ch);
          }
          else
          {
            // Any other char, such as '.', ends the name and is written after it.
            if (isoString.length() > 0)
            {
              // Do substitution of the char string.
              isoString.addString(ch);
              do_subst(isoString, result);
              result.addString(ch);
              return true;
            }

            result.addString(ch);
            return false;
          }
          break;

      }

    }

  }

  // --------------------------------------------------------------------

  private static char do_subst(final CharBuffer s,
                               final CharBuffer substituted)
    throws IOException
  {
    boolean found;
    char c = '*';
    boolean flagSemiColon = false;
    // A ';' terminator has already been consumed by the caller.
    if (s.endsWith(";"))
    {
      flagSemiColon = true;
    }

    // Drops the terminator so the lookup sees only the name, e.g. "szlig;" becomes "szlig".
    s.removeLastChars(1);

    // Either a named entity (e.g. szlig) or a numeric reference
    // (#8211 decimal, #x2013 hexadecimal).
    final Integer code = HTMLUtils.getISOChar(s.toString());

    if (code == null)
    {
      int intCode;

      // "#" alone is not a number; "#65" gives 'A', "#x41" also gives 'A'. An uppercase 'X' is
      // read as decimal and yields 0.
      final boolean is_number = ((s.length() >= 2) && (s.charAt(0) == '#'));
      if (is_number)
      {
        if (s.charAt(1) != 'x')
        {
          c = (char) decStrToInt(s, 1);
          found = true;
        }
        else
        {
          // Found hex char. Parse it.
          intCode = hexStrToInt(s, 2);
          // An invalid hex digit makes hexStrToInt return -1, which casts to char 65535.
          c = (char) intCode;
          found = true;
        }

      }
      else
      {
        found = false;
      }

    }
    else
    {
      c = (char) code.intValue();
      found = true;
    }

    if (found)
    {
      // Numeric values above 65535 are truncated by the char cast.
      substituted.addString(c);
    }
    else
    {
      // Unknown entity - put ISO-string as is
      substituted.addString(charAmp); // add stripped '&' - already consumed
      substituted.addString(s);

      if (flagSemiColon)
        s.addString(';');
    }

    return c;
  }

  // --------------------------------------------------------------------

  /**
   * String-to-integer conversion. Cannot handle negative numbers.
   *
   * @param s_in string to convert, surrounding spaces are ignored
   * @return converted integer
   */
  static final int decStrToInt(final String s_in)
  {
    int k = 0;
    int pos = 0;
    char c;

    // cut off spaces from beginning and end
    final String s = s_in.trim();

    while (pos < s.length())
    {
      c = s.charAt(pos);

      if (c >= '0' && c <= '9')
      {
        // Stops at the first non-digit: "12ab" gives 12; an empty string gives 0. Large inputs
        // overflow silently.
        k = k * 10 + (c - '0');
        pos++;
      }
      else
      {
        break;
      }

    }

    return k;
  }

  static final int decStrToInt(final CharBuffer s,
                               final int start)
  {
    int k = 0;
    char c;

    for (int pos = start; pos < s.length(); pos++)
    {
      c = s.charAt(pos);

      if (c >= '0' && c <= '9')
      {
        k = k * 10 + (c - '0');
      }
      else
      {
        break;
      }

    }

    return k;
  }

  // --------------------------------------------------------------------

  static int hexStrToInt(final String s_in)
  {
    int pos, hexpos, k;
    char c;

    // cut off spaces from beginning and end
    final String s = s_in.trim();

    // expects hex digits only, e.g. 'FFFF'
    pos = s.length() - 1;
    hexpos = 1;
    k = 0;

    // Reads from the right, weighting each digit by a growing power of 16: "1F" = 15*1 + 1*16 =
    // 31.
    while (pos >= 0)
    {
      c = s.charAt(pos);

      if (c >= '0' && c <= '9')
      {
        k += (c - '0') * hexpos;
      }
      else if (c >= 'a' && c <= 'f')
      {
        k += (c - 'a' + 10) * hexpos;
      }
      else if (c >= 'A' && c <= 'F')
      {
        k += (c - 'A' + 10) * hexpos;
      }
      else
      {
        // invalid hex string
        k = -1;
        break;
      }

      pos--;
      hexpos *= 16;
    }

    return k;
  }

  // --------------------------------------------------------------------

  static int hexStrToInt(final CharBuffer s,
                         final int startChar)
  {
    int pos, hexpos, k;
    char c;

    // expects string in form '#xFFFF..' (startIndex = 2)
    pos = s.length() - 1;
    hexpos = 1;
    k = 0;

    // Only chars from startChar on are read, so "#x2013" with startChar 2 parses "2013" = 8211.
    while (pos >= startChar)
    {
      c = s.charAt(pos);

      if (c >= '0' && c <= '9')
      {
        k += (c - '0') * hexpos;
      }
      else if (c >= 'a' && c <= 'f')
      {
        k += (c - 'a' + 10) * hexpos;
      }
      else if (c >= 'A' && c <= 'F')
      {
        k += (c - 'A' + 10) * hexpos;
      }
      else
      {
        // invalid hex string
        k = -1;
        break;
      }

      pos--;
      hexpos *= 16;
    }

    return k;
  }
}
