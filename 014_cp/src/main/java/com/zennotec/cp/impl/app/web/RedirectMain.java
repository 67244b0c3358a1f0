package com.zennotec.cp.impl.app.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends every request to /web.
 */
public class RedirectMain extends HttpServlet {

    public void service(ServletRequest req, ServletResponse res)
    throws ServletException, IOException {

        // A redirect: forwarding through getContext("/web") re-enters "/" under the OSGi HTTP
        // service until the stack overflows.
        ((HttpServletResponse) res).sendRedirect("/web");
    }
}
