package com.cj.urchin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests pages over HTTP from an embedded Jetty that joins the filter as
 * web.xml does.
 */
public class UrchinFilterTest {

	/**
	 * What the filter puts in place of the closing body tag for code UA-1
	 */
	private static final String SNIPPET = "\n<script src='http://www.google-analytics.com/urchin.js' "
			+ "type='text/javascript'></script>\n<script type='text/javascript'>"
			+ "_uacct = 'UA-1';urchinTracker();\n</script>\n</body></html>";

	/**
	 * The server the tests request pages from
	 */
	private static Server server;

	/**
	 * The chain behind the filter: writes the body and content type named in
	 * the request, through the writer on /writer, else through the stream.
	 */
	public static final class PageServlet extends HttpServlet {

		@Override
		protected void doGet(final HttpServletRequest request,
				final HttpServletResponse response) throws IOException {
			final String body = request.getParameter("body");
			// The type must be set before getWriter, because the writer takes its encoding from
			// the charset parameter of this type.
			response.setContentType(request.getParameter("type"));
			if ("/redirect".equals(request.getPathInfo())) {
				// This branch writes nothing through the writer or the stream.
				response.sendRedirect("/elsewhere");
			} else if ("/writer".equals(request.getPathInfo())) {
				response.getWriter().print(body);
			} else {
				response.getOutputStream().write(body.getBytes(UTF_8));
			}
		}
	}

	/**
	 * Start a server that joins the filter on /* with the given code, as
	 * web.xml joins it.
	 */
	private static Server start(final FilterHolder filter, final String code)
			throws Exception {
		filter.setInitParameter("code", code);
		final ServletContextHandler context = new ServletContextHandler();
		// Only REQUEST dispatches pass through the filter; forwards and includes do not.
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(PageServlet.class, "/*");
		// Port 0 lets the operating system pick a free port, and getURI later reports the real
		// one.
		final Server started = new Server(new InetSocketAddress("localhost", 0));
		started.setHandler(context);
		started.start();
		return started;
	}

	/**
	 * Request a page of the given type and body.
	 */
	private static HttpURLConnection get(final Server to, final String path,
			final String type, final String body) throws IOException {
		// Both values are URL-encoded so that characters such as ';', '<', quotes and non-ASCII
		// letters reach the servlet intact.
		final HttpURLConnection connection = (HttpURLConnection) to.getURI()
				.resolve(path + "?type=" + URLEncoder.encode(type, UTF_8)
						+ "&body=" + URLEncoder.encode(body, UTF_8))
				.toURL().openConnection();
		// Redirects are not followed, so the 302 and its Location header can be checked directly.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	/**
	 * Read a response's body.
	 */
	private static String body(final HttpURLConnection connection)
			throws IOException {
		// Decoding as UTF-8 fits every page these tests read here; the charset test reads its raw
		// bytes itself.
		return new String(connection.getInputStream().readAllBytes(), UTF_8);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = start(new FilterHolder(UrchinFilter.class), "UA-1");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void htmlGetsTheSnippetInPlaceOfTheClosingBodyTag()
			throws IOException {
		// The closing tag is in upper case, and text follows it, so the test checks
		// case-insensitive matching and that everything after the tag is replaced.
		final HttpURLConnection connection = get(server, "/writer",
				"text/html", "<html><body>\n<p>Hi</p>\n</BODY>tail</html>");
		final String body = body(connection);
		assertEquals("<html><body>\n<p>Hi</p>\n" + SNIPPET, body);
		// The body is pure ASCII, so its character count equals its byte count.
		assertEquals(body.length(), connection.getContentLength());
	}

	@Test
	public void nonAsciiTextBeforeTheClosingBodyTagStaysWhole()
			throws IOException {
		final String text = "<html><body>\n<p>\u00c7a a \u00e9t\u00e9 cr\u00e9\u00e9 \u00e0 Z\u00fcrich, Gr\u00fc\u00dfe aus der Stra\u00dfe</p>\n";
		// The accented letters take two bytes each in UTF-8 and one in ISO-8859-1, so the body and
		// length must match whichever encoding the content type names.
		for (final String charset : new String[] { "UTF-8", "ISO-8859-1" }) {
			final HttpURLConnection connection = get(server, "/writer",
					"text/html;charset=" + charset, text + "</body></html>");
			final byte[] body = connection.getInputStream().readAllBytes();
			assertEquals(text + SNIPPET, new String(body, charset));
			// Compared in bytes, since the character count would differ from the byte count under
			// UTF-8.
			assertEquals(body.length, connection.getContentLength());
		}
	}

	@Test
	public void otherContentPassesByteForByte() throws IOException {
		// This body contains a closing body tag and a non-ASCII letter, yet must come through
		// untouched because its type is not HTML; /stream also makes the servlet use the output
		// stream.
		final String json = "{\"page\": \"</body> \u00e9\"}";
		final HttpURLConnection connection = get(server, "/stream",
				"application/json", json);
		assertEquals(json, body(connection));
		assertEquals("application/json", connection.getContentType());
	}

	@Test
	public void htmlPassesUnchangedWithoutCode() throws Exception {
		// With a null code, HTML is expected to pass through without the snippet.
		final Server own = start(new FilterHolder(UrchinFilter.class), null);
		final String page = "<html><body></body></html>";
		assertEquals(page, body(get(own, "/", "text/html", page)));
		own.stop();
	}

	@Test
	public void htmlWithoutClosingBodyTagOrWithTheScriptPassesUnchanged()
			throws IOException {
		// The first page has no closing body tag; the second already loads urchin.js. Neither
		// should change.
		for (final String page : new String[] { "<html><p>Hi</p></html>",
				"<script src='http://www.google-analytics.com/urchin.js'>"
						+ "</script></body>" }) {
			assertEquals(page, body(get(server, "/", "text/html", page)));
		}
	}

	@Test
	public void filtersOnlyBetweenInitAndDestroy() throws Exception {
		final UrchinFilter filter = new UrchinFilter();
		// The chain fails the test if it runs, so both doFilter calls must return without reaching
		// it and without throwing on null arguments.
		final FilterChain chain = (request, response) -> fail("chain ran");
		filter.doFilter(null, null, chain);
		final Server own = start(new FilterHolder(filter), "UA-1");
		// Between init and destroy, the same instance does insert the snippet.
		assertTrue(body(get(own, "/", "text/html", "</body>")).endsWith(SNIPPET));
		own.stop();
		filter.doFilter(null, null, chain);
	}

	@Test
	public void responseWithoutBodyReachesTheClientAsSet() throws IOException {
		final HttpURLConnection connection = get(server, "/redirect", "", "");
		assertEquals(302, connection.getResponseCode());
		// Only the end of Location is checked, since the container may turn the relative path into
		// an absolute URL.
		assertTrue(connection.getHeaderField("Location").endsWith("/elsewhere"));
	}
}
