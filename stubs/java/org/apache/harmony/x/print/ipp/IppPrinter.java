/*
 * Small replacement for org.apache.harmony.x.print.ipp.IppPrinter (Apache Harmony's IPP client),
 * which no registry serves: a small IPP/1.1 client (RFC 8010/8011) that POSTs application/ipp
 * requests over HTTP, for the calls the app's PrintUtils makes: Get-Printer-Attributes and
 * Print-Job (and Get-Jobs, for the tests).
 */
package org.apache.harmony.x.print.ipp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class IppPrinter {

	public static final int OPERATION_PRINT_JOB = 0x0002;
	public static final int OPERATION_GET_JOBS = 0x000A;
	public static final int OPERATION_GET_PRINTER_ATTRIBUTES = 0x000B;

	private static int nextRequestId = 1;

	private final URL url;
	private final String printerUri;

	/**
	 * A printer at an http(s) or ipp(s) URI, such as http://host:631/printers/name. Requests are
	 * POSTed to it over HTTP (ipp on port 631 unless given), and name it by its ipp(s) form.
	 */
	public IppPrinter(URI uri) throws IOException {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		boolean secure = scheme.equals("https") || scheme.equals("ipps");
		if (!secure && !scheme.equals("http") && !scheme.equals("ipp"))
			throw new IOException("Not an IPP printer URI: " + uri);
		int port = uri.getPort();
		if (port < 0)
			port = scheme.startsWith("ipp") ? 631 : secure ? 443 : 80;
		try {
			URI base = new URI(secure ? "https" : "http", uri.getUserInfo(), uri.getHost(), port, uri.getPath(),
					uri.getQuery(), null);
			url = base.toURL();
			printerUri = new URI(secure ? "ipps" : "ipp", null, uri.getHost(), port, uri.getPath(), uri.getQuery(),
					null).toString();
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Get-Printer-Attributes for all the printer's attributes.
	 */
	public Response requestPrinterAttributes() throws IOException {
		return send(OPERATION_GET_PRINTER_ATTRIBUTES, newRequest(), null);
	}

	/**
	 * Get-Printer-Attributes for one attribute (or group keyword), as it applies to printing the
	 * given document format (none when null).
	 */
	public Response requestPrinterAttributes(String attribute, String documentFormat) throws IOException {
		IppAttributeGroupSet request = newRequest();
		IppAttributeGroup operation = request.getGroup(IppAttributeGroup.TAG_OPERATION_ATTRIBUTES);
		operation.setAttribute(new IppAttribute(IppAttribute.TAG_KEYWORD, "requested-attributes", attribute));
		if (documentFormat != null)
			operation.setAttribute(new IppAttribute(IppAttribute.TAG_MIMEMEDIATYPE, "document-format", documentFormat));
		return send(OPERATION_GET_PRINTER_ATTRIBUTES, request, null);
	}

	/**
	 * Get-Printer-Attributes for the printer's description: its own attributes and its job
	 * template -default and -supported ones (document formats, media, copies, ...).
	 */
	public Response requestPrinterDescriptionAttributes() throws IOException {
		IppAttributeGroupSet request = newRequest();
		IppAttribute requested = new IppAttribute(IppAttribute.TAG_KEYWORD, "requested-attributes",
				"printer-description");
		requested.getValue().add("job-template");
		request.getGroup(IppAttributeGroup.TAG_OPERATION_ATTRIBUTES).setAttribute(requested);
		return send(OPERATION_GET_PRINTER_ATTRIBUTES, request, null);
	}

	/**
	 * Print-Job: sends the document with the job template attributes of the document and of the
	 * given set (its job group), under the given job name.
	 */
	public Response requestPrintJob(String jobName, IppDocument document, IppAttributeGroupSet attributes)
			throws IOException {
		IppAttributeGroupSet request = newRequest();
		IppAttributeGroup operation = request.getGroup(IppAttributeGroup.TAG_OPERATION_ATTRIBUTES);
		operation.setAttribute(new IppAttribute(IppAttribute.TAG_NAMEWITHOUTLANGUAGE, "job-name", jobName));
		operation.setAttribute(new IppAttribute(IppAttribute.TAG_NAMEWITHOUTLANGUAGE, "document-name",
				document.getName()));
		operation.setAttribute(new IppAttribute(IppAttribute.TAG_MIMEMEDIATYPE, "document-format",
				document.getFormat()));

		IppAttributeGroup job = request.getGroup(IppAttributeGroup.TAG_JOB_ATTRIBUTES);
		for (IppAttribute attribute : document.getAttributes())
			job.setAttribute(attribute);
		if (attributes != null && attributes.get(Integer.valueOf(IppAttributeGroup.TAG_JOB_ATTRIBUTES)) != null) {
			for (IppAttributeGroup group : attributes.get(Integer.valueOf(IppAttributeGroup.TAG_JOB_ATTRIBUTES)))
				for (IppAttribute attribute : group)
					job.setAttribute(attribute);
		}
		return send(OPERATION_PRINT_JOB, request, document.getData());
	}

	/**
	 * Get-Jobs for all the printer's jobs, pending and done, each a job group with the given
	 * attributes (the tests read what reached the printer with it).
	 */
	public Response requestJobs(String... attributes) throws IOException {
		IppAttributeGroupSet request = newRequest();
		IppAttributeGroup operation = request.getGroup(IppAttributeGroup.TAG_OPERATION_ATTRIBUTES);
		operation.setAttribute(new IppAttribute(IppAttribute.TAG_KEYWORD, "which-jobs", "all"));
		IppAttribute requested = new IppAttribute(IppAttribute.TAG_KEYWORD, "requested-attributes", "job-id");
		requested.getValue().addAll(java.util.Arrays.asList(attributes));
		operation.setAttribute(requested);
		return send(OPERATION_GET_JOBS, request, null);
	}

	/**
	 * A request holding the operation attributes every request starts with.
	 */
	private IppAttributeGroupSet newRequest() {
		IppAttributeGroupSet request = new IppAttributeGroupSet();
		IppAttributeGroup operation = request.getGroup(IppAttributeGroup.TAG_OPERATION_ATTRIBUTES);
		operation.add(new IppAttribute(IppAttribute.TAG_CHARSET, "attributes-charset", "utf-8"));
		operation.add(new IppAttribute(IppAttribute.TAG_NATURALLANGUAGE, "attributes-natural-language", "en"));
		operation.add(new IppAttribute(IppAttribute.TAG_URI, "printer-uri", printerUri));
		String user = System.getProperty("user.name");
		operation.add(new IppAttribute(IppAttribute.TAG_NAMEWITHOUTLANGUAGE, "requesting-user-name",
				user == null || user.length() == 0 ? "anonymous" : user));
		return request;
	}

	private Response send(int operation, IppAttributeGroupSet request, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x0101); // IPP/1.1
		out.writeShort(operation);
		out.writeInt(newRequestId());
		int[] order = { IppAttributeGroup.TAG_OPERATION_ATTRIBUTES, IppAttributeGroup.TAG_JOB_ATTRIBUTES };
		for (int tag : order) {
			Vector<IppAttributeGroup> groups = request.get(Integer.valueOf(tag));
			if (groups != null)
				for (IppAttributeGroup group : groups)
					if (!group.isEmpty())
						group.write(out);
		}
		out.writeByte(IppAttributeGroup.TAG_END_OF_ATTRIBUTES);
		if (data != null)
			out.write(data);
		out.flush();
		byte[] body = bytes.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(120000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/ipp");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("IPP request to " + url + " failed: HTTP " + connection.getResponseCode() + " "
						+ connection.getResponseMessage());
			InputStream in = connection.getInputStream();
			Response response;
			try {
				response = new Response(new DataInputStream(in));
			} finally {
				in.close();
			}
			// a refused request (client or server error) is thrown with the printer's status message
			if (response.getStatusCode() >= 0x0400) {
				IppAttributeGroup status = response.getAgroups().getGroup(IppAttributeGroup.TAG_OPERATION_ATTRIBUTES);
				int message = status.findAttribute("status-message");
				throw new IOException(message >= 0 ? String.valueOf(status.get(message).getValue().get(0))
						: String.format("IPP status 0x%04x", response.getStatusCode()));
			}
			return response;
		} finally {
			connection.disconnect();
		}
	}

	private static synchronized int newRequestId() {
		return nextRequestId++;
	}

	/**
	 * A decoded IPP response: its status code (0x0000-0x00FF successful; from 0x0400 on, an error that
	 * the request throws) and its attribute groups.
	 */
	public static class Response {

		private final int statusCode;
		private final IppAttributeGroupSet agroups = new IppAttributeGroupSet();

		Response(DataInputStream in) throws IOException {
			in.readUnsignedShort(); // version
			statusCode = in.readUnsignedShort();
			in.readInt(); // request id
			IppAttributeGroup group = null;
			IppAttribute last = null;
			int tag;
			while ((tag = in.readUnsignedByte()) != IppAttributeGroup.TAG_END_OF_ATTRIBUTES) {
				if (tag < 0x10) {
					// a delimiter tag starts the next group
					group = agroups.addGroup(new IppAttributeGroup(tag));
					last = null;
					continue;
				}
				if (tag == 0x7F) // extension: the real tag follows in four bytes
					tag = in.readInt();
				byte[] name = readBytes(in);
				Object value = IppAttribute.decode(tag, readBytes(in));
				if (group == null)
					throw new IOException("IPP attribute outside any group");
				if (name.length == 0 && last != null) {
					// an additional value of the previous attribute (also each collection member)
					last.getValue().add(value);
				} else {
					last = new IppAttribute(tag, new String(name, StandardCharsets.UTF_8), value);
					group.add(last);
				}
			}
		}

		private static byte[] readBytes(DataInputStream in) throws IOException {
			byte[] bytes = new byte[in.readUnsignedShort()];
			in.readFully(bytes);
			return bytes;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public IppAttributeGroupSet getAgroups() {
			return agroups;
		}
	}
}
