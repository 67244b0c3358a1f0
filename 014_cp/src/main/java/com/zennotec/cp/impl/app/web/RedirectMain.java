package com.zennotec.cp.impl.app.web;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * Forwards every request to /web inside the /web context.
 */
public class RedirectMain extends HttpServlet {

    public void service(ServletRequest req, ServletResponse res)
    throws ServletException, IOException {

        // getContext returns null when that context is unavailable, and the call that follows
        // would then throw a NullPointerException.
        RequestDispatcher rd =
            this.getServletConfig()
                .getServletContext().getContext("/web")
                .getRequestDispatcher("/web");
        rd.forward(req, res);
    }
}
