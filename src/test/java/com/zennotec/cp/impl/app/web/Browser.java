package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.launcher.Panel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: one browser on the web portal of the program started by Panel, over real HTTP on
 * loopback; it keeps its session cookie and does not follow redirects.
 */
public class Browser {

  String cookie;
  int status;
  String location;
  String body;

  static String base() {
    Panel.context();
    return "http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port");
  }

  Browser get(String path) throws Exception {
    return send("GET", path, null);
  }

  /** Posts name, value, name, value ... as a form. */
  public Browser post(String path, String... fields) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
          .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
    }
    return send("POST", path, form.toString());
  }

  /** Posts the login form of /web/login. */
  public Browser login(String user, String password) throws Exception {
    return post("/wgui/main", "cId", "10000", "eId", "200", "username", user, "password", password);
  }

  private Browser send(String method, String path, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod(method);
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    status = c.getResponseCode();
    String setCookie = c.getHeaderField("Set-Cookie");
    if (setCookie != null) {
      cookie = setCookie.split(";")[0];
    }
    location = c.getHeaderField("Location");
    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return this;
  }
}
