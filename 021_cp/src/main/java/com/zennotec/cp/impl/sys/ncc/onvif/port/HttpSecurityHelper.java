/*
 * Builds camera request credentials from plain strings: a Basic value, a Digest answer to a
 * WWW-Authenticate challenge, and a WS-Security UsernameToken header whose digest covers a fresh
 * nonce, the creation time and the password. getParameter reads the challenge fields, and md5Hex
 * with toHex gives the lowercase hex MD5 that Digest needs. One shared SecureRandom supplies every
 * nonce. The static nonce counter is shared by all Digest answers using qop auth, so it keeps
 * rising across calls.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Builds the credentials of camera requests: HTTP Basic and Digest authorization header values and
 * the onvif WS-Security SOAP header (UsernameToken with password digest).
 */
public class HttpSecurityHelper
{
    private static final SecureRandom random = new SecureRandom();

    /**
     * Last nc value handed out; only nextNonceCount changes it, and it does so under the class
     * lock.
     */
    private static int nonceCount = 0;

    /**
     * Value of the Authorization header for HTTP Basic: "Basic base64(user:password)".
     */
    public static String generateBasicAuthorization(String username, String password)
    {
        // A null password becomes empty, so user admin with no password encodes "admin:"; the
        // bytes come from the platform default charset.
        String credentials = username + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    /**
     * Value of the Authorization header for HTTP Digest (RFC 2617), answering the given
     * WWW-Authenticate challenge for the request method and uri. With qop "auth" offered, the
     * response uses a client nonce and a nonce count; otherwise the plain RFC 2069 form.
     */
    public static String generateDigestAuthorization(String username, String password,
            String wwwAuthenticateHeader, String method, String uri)
    {
        String realm = getParameter(wwwAuthenticateHeader, "realm");
        String nonce = getParameter(wwwAuthenticateHeader, "nonce");
        String opaque = getParameter(wwwAuthenticateHeader, "opaque");
        String qop = getParameter(wwwAuthenticateHeader, "qop");
        String algorithm = getParameter(wwwAuthenticateHeader, "algorithm");
        if (realm == null)
            realm = "";
        if (nonce == null)
            nonce = "";
        if (password == null)
            password = "";

        // auth is set when any comma- or space-separated token of qop is exactly "auth"; a qop of
        // only "auth-int" leaves it false, and the plain form is used.
        boolean auth = false;
        if (qop != null) {
            StringTokenizer st = new StringTokenizer(qop, ", ");
            while (st.hasMoreTokens())
                if ("auth".equals(st.nextToken()))
                    auth = true;
        }

        String ha1 = md5Hex(username + ":" + realm + ":" + password);
        String cnonce = null;
        String nc = null;
        // For MD5-sess the first hash is hashed again with the server nonce and a client nonce,
        // and that same client nonce is reused below.
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            cnonce = generateNonceHex();
            ha1 = md5Hex(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5Hex(method + ":" + uri);

        String response;
        if (auth) {
            if (cnonce == null)
                cnonce = generateNonceHex();
            nc = nextNonceCount();
            response = md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
        } else {
            response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Digest username=\"").append(username).append("\"");
        sb.append(", realm=\"").append(realm).append("\"");
        sb.append(", nonce=\"").append(nonce).append("\"");
        sb.append(", uri=\"").append(uri).append("\"");
        if (algorithm != null)
            sb.append(", algorithm=").append(algorithm);
        sb.append(", response=\"").append(response).append("\"");
        // A cnonce is sent whenever one was made, including MD5-sess without qop, because the
        // server needs it to rebuild HA1.
        if (auth)
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\"");
        else if (cnonce != null)
            sb.append(", cnonce=\"").append(cnonce).append("\"");
        if (opaque != null)
            sb.append(", opaque=\"").append(opaque).append("\"");
        return sb.toString();
    }

    /**
     * The time in UTC as xsd:dateTime, e.g. "2013-11-07T10:15:30Z".
     */
    public static String generateUTCDate(long timestamp)
    {
        // A new formatter is made on each call; a timestamp of 0 gives "1970-01-01T00:00:00Z".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(timestamp));
    }

    /**
     * The SOAP header with a WS-Security UsernameToken: the password digest is
     * base64(sha1(nonce + created + password)), created is the given time (the camera's clock).
     */
    public static String generateSecuritySOAPHeader(String username, String password, long timestamp)
            throws Exception
    {
        // The raw 16 nonce bytes are hashed and the same bytes are sent base64-encoded in Nonce,
        // so the camera can repeat the digest.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // created must be the exact string that is both hashed and sent, and it follows the clock
        // of the given timestamp.
        String created = generateUTCDate(timestamp);

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes("UTF-8"));
        sha1.update((password == null ? "" : password).getBytes("UTF-8"));
        String digest = Base64.getEncoder().encodeToString(sha1.digest());

        StringBuffer sb = new StringBuffer();
        sb.append("<s:Header>");
        sb.append("<Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">");
        sb.append("<UsernameToken>");
        // Only the username is escaped; the password itself never appears, only its digest.
        sb.append("<Username>").append(escape(username)).append("</Username>");
        sb.append("<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">");
        sb.append(digest).append("</Password>");
        sb.append("<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">");
        sb.append(Base64.getEncoder().encodeToString(nonce)).append("</Nonce>");
        sb.append("<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
        sb.append(created).append("</Created>");
        sb.append("</UsernameToken>");
        sb.append("</Security>");
        sb.append("</s:Header>");
        return sb.toString();
    }

    /**
     * Value of a parameter of an authenticate header, unquoted, or null when it is missing.
     */
    static String getParameter(String header, String name)
    {
        // Matches name= case-insensitively but skips hits that are not at the start or after a
        // space, comma or tab. So for nonce in cnonce="x", nonce="y" the hit at index 1 is
        // skipped, the search goes on from 7, and it returns y.
        if (header == null)
            return null;
        int i = 0;
        int len = header.length();
        while (i < len) {
            int idx = indexOfIgnoreCase(header, name + "=", i);
            if (idx == -1)
                return null;
            char before = idx == 0 ? ' ' : header.charAt(idx - 1);
            int start = idx + name.length() + 1;
            if (before != ' ' && before != ',' && before != '\t') {
                i = start;
                continue;
            }
            // A quoted value ends at the next quote or at the header end; an unquoted one ends at
            // a comma and is trimmed, so algorithm=MD5, gives MD5.
            if (start < len && header.charAt(start) == '"') {
                int end = header.indexOf('"', start + 1);
                return header.substring(start + 1, end == -1 ? len : end);
            }
            int end = header.indexOf(',', start);
            return header.substring(start, end == -1 ? len : end).trim();
        }
        return null;
    }

    private static int indexOfIgnoreCase(String s, String what, int from)
    {
        return s.toLowerCase().indexOf(what.toLowerCase(), from);
    }

    private static synchronized String nextNonceCount()
    {
        // The counter is pre-incremented, so the first value is 1, padded to eight hex digits as
        // "00000001"; 255 gives "000000ff".
        String hex = Integer.toHexString(++nonceCount);
        return "00000000".substring(hex.length()) + hex;
    }

    private static String generateNonceHex()
    {
        // Eight random bytes give a 16-character hex cnonce.
        byte[] b = new byte[8];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String md5Hex(String s)
    {
        try {
            // ISO-8859-1 maps each char below 256 to one byte. Any exception, such as no MD5
            // provider, becomes an IllegalStateException, so callers need declare nothing.
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static String toHex(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // A byte below 16 gets a leading zero so every byte takes two digits: 0x0A gives "0a".
            if ((b[i] & 0xFF) < 16)
                sb.append('0');
            sb.append(Integer.toHexString(b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Replaces the four characters that cannot appear raw in element text or quoted attributes;
     * apostrophes and all other characters pass unchanged.
     */
    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
