package com.cj.urchin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * The <b>UrchinFilter </b> is a javax.servlet.Filter that records basic traffic
 * data using Google Analytics.
 * </p>
 * <p>
 * By applying this filter to the <u>/* </u> url-pattern, a new html snippet
 * will be added to the rendered web pages just before the document closing
 * <i>body </i> tag.
 * </p>
 * <pre>
 * Add a filter-mapping at the end of your existing declarations. <br> &nbsp;
 * &lt;filter-mapping&gt; <br> &nbsp; &lt;filter-name&gt;urchinFilter&lt;/filter-name&gt; 
 *  <br> &nbsp; &lt;url-pattern&gt;/*&lt;/url-pattern&gt; <br> &nbsp;
 * &lt;/filter-mapping&gt; <br>  <br> Create a filter block in your
 * <i>web.xml </i> file. <br>  <br> &lt;filter&gt; <br> &nbsp; &lt;filter-name&gt;urchinFilter&lt;/filter-name&gt; 
 *  <br> &nbsp; &lt;description&gt;Add Google Analytics Tracking to html
 * pages&lt;/description&gt; <br> &nbsp;
 * &lt;filter-class&gt;com.cj.urchin.UrchinFilter&lt;/filter-class&gt; <br> &nbsp;
 * &lt;init-param&gt; <br> &nbsp; &nbsp; &lt;param-name&gt;code&lt;/param-name&gt; 
 *  <br> &nbsp; &nbsp; &lt;param-value&gt;Your-Tracking-Number&lt;/param-value&gt; 
 *  <br> &nbsp; &lt;/init-param&gt; <br> &lt;/filter&gt; </pre>
 */
public final class UrchinFilter implements Filter {

	/**
	 * Name of the init-param holding the Google Analytics account code
	 */
	private static final String CODE = "code";

	/**
	 * The filter configuration object we are associated with. If this value is
	 * null, this filter instance is not currently configured.
	 */
	private FilterConfig filterConfig = null;

	/**
	 * Take this filter out of service.
	 */
	public void destroy() {

		// Clearing the config makes later doFilter calls return at once.
		this.filterConfig = null;

	}

	/**
	 * Inject some html to add Google Analytics.
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * @param chain
	 *            The filter chain we are processing
	 *            @throws IOException if an output error occurs
	 * @throws ServletException
	 *             if a servlet error occurs
	 */
	public void doFilter(final ServletRequest request,
			final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		// Do nothing if the filter is not configured
		if (this.filterConfig == null) {
			// Before init or after destroy the chain is not invoked, so no content is produced.
			return;
		}

		// Downstream output goes to the wrapper and is read back with getData, so it can be
		// rewritten before reaching the client.
		final UrchinResponseWrapper wrapper = new UrchinResponseWrapper(
				(HttpServletResponse) response);

		// Call next filter in the chain
		chain.doFilter(request, wrapper);

		final byte[] data = wrapper.getData();
		if (data == null) {
			// With no captured data, nothing is written to the real response.
			return;
		}

		OutputStream out = null;
		final String contentType = wrapper.getContentType();

		// Filter on HTML only
		if (contentType == null || contentType.indexOf("html") < 0) {

			// Set the correct mime type
			if (contentType != null) {
				// The content type captured by the wrapper is copied to the real response.
				response.setContentType(contentType);
			}

			out = response.getOutputStream();
			out.write(data);

		} else {

			// Set the correct mime type
			response.setContentType(contentType);
			out = response.getOutputStream();

			// Convert to a string for processing, one char per byte, so that positions in
			// the text are byte positions in data
			final String html = new String(data, "ISO-8859-1");

			// Get the tracking code
			final String code = this.filterConfig.getInitParameter(CODE);

			// Without a "code" init-param, HTML pages pass through unchanged.
			if (code == null) {

				// We have no tracking code
				out.write(data);

			} else {

				// Lowercasing in the root locale keeps one char per byte, so the search for the
				// closing body tag ignores case and index is its first position in data.
				final int index = html.toLowerCase(Locale.ROOT).indexOf("</body>");
				// A page that already references urchin.js is left unchanged, so the snippet is
				// never added twice.
				final int googleIndex = html
						.indexOf("www.google-analytics.com/urchin.js");

				// Add snippet
				if (index >= 0 && googleIndex < 0) {

					// Everything from the closing body tag onward is dropped. For example, with
					// the tag at byte 950, whatever the characters before it, 950 bytes are
					// copied and the announced length is 950 plus the snippet length.
					final StringBuilder buffer = new StringBuilder();
					buffer.append("\n<script src='http://www.");
					buffer.append("google-analytics.com/urchin.js' ");
					buffer.append("type='text/javascript'></script>\n");
					buffer.append("<script type='text/javascript'>");
					buffer.append("_uacct = '");
					buffer.append(code);
					buffer.append("';");
					buffer.append("urchinTracker();\n");
					buffer.append("</script>\n");
					// The snippet restores the closing body and html tags that were cut off with
					// the tail of the page.
					buffer.append("</body></html>");

					// Update content length
					response.setContentLength(index + buffer.length());

					// Write html to the client
					out.write(data, 0, index);

					// Write out additional html
					out.write(buffer.toString().getBytes());

				} else {

					// No closing body tag, or the snippet is already present
					out.write(data);
				}
			}

		}

		// Close the outputstream
		if (out != null) {
			out.close();
		}

	}

	/**
	 * Return the filter configuration object for this filter.
	 */
	public FilterConfig getFilterConfig() {

		return this.filterConfig;

	}

	/**
	 * Set the filter configuration object for this filter.
	 * 
	 * @param filterConfig
	 *            The filter configuration object
	 */
	public void setFilterConfig(final FilterConfig filterConfig) {

		this.filterConfig = filterConfig;

	}

	/**
	 * Place this filter into service.
	 * 
	 * @param filterConfig
	 *            The filter configuration object
	 */
	public void init(final FilterConfig filterConfig) throws ServletException {

		this.filterConfig = filterConfig;

	}

}
